/*
 * Makes pooled HttpClient instances for commons-pool, all sharing one pooling connection manager
 * built in the constructor. The constructor registers plain http on port 80 and https on port 443
 * with strict hostname checks. It caps the pool and hands the manager to the idle-connection
 * evictor singleton. makeObject then only builds fresh per-client parameters, so every client it
 * returns draws on the same pooled connections.
 */
package com.alvetia.common.pool;

import com.alvetia.common.utils.AlvetiaException;

import javax.net.ssl.SSLContext;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HttpClient的对象池工厂
 *
 */
public class HttpClientPoolableObjectFactory extends BasePoolableObjectFactory<HttpClient> {

	private final ClientConnectionManager clientConnectionManager;
	
	private final int connectTimeout;
	
	public HttpClientPoolableObjectFactory(int connectTimeout) {
		Scheme http = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
		SSLContext sslcontext = null;
		try {
			sslcontext = SSLContext.getInstance("TLS");
			// Null arguments make JSSE use its default key managers, trust managers and random
			// source.
			sslcontext.init(null, null, null);
		} catch (Throwable e) {
			// Any failure is rethrown unchecked, so the factory cannot be constructed without TLS.
			throw new AlvetiaException("初始化HttpClient池出错", e);
		}
        SSLSocketFactory sslSocketFactory = new SSLSocketFactory(
        		sslcontext, 
        		SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);  
        Scheme https = new Scheme("https", 443, sslSocketFactory);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(http);
		schemeRegistry.register(https);
		PoolingClientConnectionManager poolingConnectionManager = new PoolingClientConnectionManager(schemeRegistry);
		// With 20 per route, 10 hosts at full use reach the total of 200.
		poolingConnectionManager.setMaxTotal(200);
		poolingConnectionManager.setDefaultMaxPerRoute(20);
		this.clientConnectionManager = poolingConnectionManager;
		this.connectTimeout = connectTimeout;
		
		// Only registers the manager; cleaning happens once startup has been called on the
		// evictor.
		HttpIdleConnectionEvictor.getInstance().addConnectionManager(poolingConnectionManager);
	}
	
	/* (non-Javadoc)
	 * @see org.apache.commons.pool.BasePoolableObjectFactory#makeObject()
	 */
	@Override
	public HttpClient makeObject() throws Exception {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setSoReuseaddr(params, true);
        // A linger of 0 makes close drop the socket at once instead of waiting for unsent data.
        HttpConnectionParams.setLinger(params, 0);
        params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES); 
        // The timeout is in milliseconds; 0 means HttpClient waits without limit.
        HttpConnectionParams.setConnectionTimeout(params, this.connectTimeout);

        return new DefaultHttpClient(clientConnectionManager, params);
	}

}

/*
 * Tests the pooled HTTP client factory and the idle connection evictor against a local HttpServer.
 * The server is started once for the class on a free port and answers every path with the body
 * hello. One test borrows two clients from a commons-pool GenericObjectPool, fetches with each,
 * returns them and borrows again. The other test makes a client directly and waits until the
 * evictor drops its idle kept-alive connection.
 */
package com.alvetia.common.pool;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpClientPoolTest {

	private static HttpServer server;

	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; it is read back after start to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "hello".getBytes("UTF-8");
			// A fixed content length lets the client read the body to its end and keep the
			// connection for reuse.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static String fetch(HttpClient client) throws Exception {
		// EntityUtils.toString reads the body to the end, which releases the connection back to
		// the client's connection manager.
		return EntityUtils.toString(client.execute(new HttpGet(url)).getEntity());
	}

	@Test
	public void borrowedClientsFetch() throws Exception {
		GenericObjectPool<HttpClient> pool = new GenericObjectPool<HttpClient>(new HttpClientPoolableObjectFactory(2000));
		HttpClient first = pool.borrowObject();
		HttpClient second = pool.borrowObject();
		assertEquals("hello", fetch(first));
		assertEquals("hello", fetch(second));
		pool.returnObject(first);
		pool.returnObject(second);
		assertEquals("hello", fetch(pool.borrowObject()));
		pool.close();
	}

	@Test
	public void evictorClosesIdleConnections() throws Exception {
		HttpClient client = new HttpClientPoolableObjectFactory(2000).makeObject();
		PoolingClientConnectionManager manager = (PoolingClientConnectionManager) client.getConnectionManager();
		HttpIdleConnectionEvictor.getInstance().startup();
		try {
			assertEquals("hello", fetch(client));
			// After one fetch, the single kept-alive connection sits available in the manager.
			assertEquals(1, manager.getTotalStats().getAvailable());
			// Polls for up to 20 seconds in 200 ms steps, because the evictor runs on its own
			// schedule.
			long deadline = System.currentTimeMillis() + 20000;
			while (manager.getTotalStats().getAvailable() > 0 && System.currentTimeMillis() < deadline) {
				Thread.sleep(200);
			}
			assertEquals(0, manager.getTotalStats().getAvailable());
		} finally {
			// Stopped in finally, so the evictor singleton does not keep running after a failed
			// assertion.
			HttpIdleConnectionEvictor.getInstance().shutdown();
		}
	}
}

/*
 * Periodically closes expired and idle connections in every registered HttpClient connection
 * manager. It is a single TimerTask instance; factories register their managers through
 * addConnectionManager. After startup, the timer first runs it after one second and then every
 * five seconds. Each run logs pool stats at debug level and closes connections idle for more than
 * five seconds.
 */
package com.alvetia.common.pool;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.pool.PoolStats;

/**
 * 定期关闭过期或长时间空闲的Http Client连接
 *
 */
public class HttpIdleConnectionEvictor extends TimerTask {

	private final Log logger = LogFactory.getLog(HttpIdleConnectionEvictor.class);
	
	/**
	 * Read once when the singleton is built, so later log-level changes do not affect it.
	 */
	private final boolean isDebugEnabled = logger.isDebugEnabled(); 
	
	private static final HttpIdleConnectionEvictor INSTANCE = new HttpIdleConnectionEvictor();
	
	private final Timer JOBS = new Timer();
	
	private final List<PoolingClientConnectionManager> pccms = new CopyOnWriteArrayList<PoolingClientConnectionManager>();
	
	private volatile boolean started;

	private HttpIdleConnectionEvictor() {
	}

	@Override
	public void run() {
		if (isDebugEnabled) {
			logger.debug("执行Http Connection 清理,HttpClient ConnectionManager数量：" + pccms.size());
		}
		// The list is copied on write, so add and remove from other threads do not disturb the scan.
		for (PoolingClientConnectionManager pccm : pccms) {
			try {
				if (isDebugEnabled) {
					PoolStats poolStatus = pccm.getTotalStats();
					StringBuilder status = new StringBuilder();
					status.append("有效连接数：").append(poolStatus.getAvailable()).append(",最大连接数：").append(poolStatus.getMax());
					status.append(",挂起连接数：").append(poolStatus.getPending()).append(",空闲连接数：").append(poolStatus.getLeased());
					logger.debug(status);
				}
				pccm.closeExpiredConnections();
				// Matches the five-second run period, so a connection left idle for one full cycle
				// is closed.
				pccm.closeIdleConnections(5, TimeUnit.SECONDS);
			} catch (Throwable e) {
				logger.error("关闭无效Http Connection 出错", e);
			}
		}
	}
	
	public final void addConnectionManager(PoolingClientConnectionManager pccm) {
		pccms.add(pccm);
	}
	
	public final void removeConnectionManager(PoolingClientConnectionManager pccm) {
		pccms.remove(pccm);
	}
	
	public static final HttpIdleConnectionEvictor getInstance() {
		return INSTANCE;
	}
	
	public void shutdown() {
		// The Timer thread runs from construction, so it is cancelled even if never started.
		started = false;
		JOBS.cancel();
	}
	
	public void startup() {
		// A TimerTask can only be scheduled once, so this flag stops a second startup from
		// scheduling it again.
		if (started) {
			return;
		}
		started = true;
		// Fixed-delay scheduling: first run after 1000 ms, then 5000 ms after each previous run.
		JOBS.schedule(INSTANCE, 1000L, 5000L);
	}

}

/*
 * Sets up and hands out database connection pools read from the "profile" resource bundle. The
 * static initializer builds one DBCP pool for every key ending in ".jndi". Each pool is stored
 * under that key's value, and the pool named by "cfg.jndi" is kept as the configuration pool.
 * startup binds every pool into the JNDI InitialContext and shutdown unbinds them. The connection
 * getters and close helpers log failures instead of throwing. commit, getCurrVal and
 * setNoWaitModel throw AlvetiaException. getCurrVal and setNoWaitModel run MySQL statements on a
 * connection the caller supplies.
 */
package com.alvetia.common.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 辅助类
 *
 */
public class DBUtil {

	/** log */
	private static final Log logger = LogFactory.getLog(DBUtil.class);
	
	/** 配置库连接池 */
	private static final DataSource CFG_DS;
	
	/** 数据源映射 */
	private static final Map<String, DataSource> DS_MAPPING = new Hashtable<String, DataSource>();
	
	/** 获取当前序列值SQL语句 */
	private static final String CURR_VAL_SQL = "select last_insert_id()";
	
	/** 设置Session为“No Wait Lock”模式 */
	private static String SET_SESSION_NOWAIT_SQL;
	
	static {
		//1、加载数据库连接池参数
		ResourceBundle bundle = ResourceBundle.getBundle("profile");
		Set<String> keySet = bundle.keySet();
		List<String> dsKeys = new ArrayList<String>();
		for (String key : keySet) {
			if (key.endsWith(".jndi")) {
				dsKeys.add(key);
			}
		}
		for (String dsKey : dsKeys) {
			//JNDI
			DS_MAPPING.put(bundle.getString(dsKey), initDS(bundle, dsKey.substring(0, dsKey.length()-".jndi".length())));
		}
		// "cfg.jndi" also ends in ".jndi", so its pool is built from "cfg."-prefixed settings
		// above; getDS here just looks it up.
		CFG_DS = DBUtil.getDS(bundle.getString("cfg.jndi"));
		SET_SESSION_NOWAIT_SQL = "set session innodb_lock_wait_timeout = 1";
	}
	
	/**
	 * 初始化数据源
	 * 
	 * @param bundle
	 * @param dsKey
	 * @return
	 */
	private static BasicDataSource initDS(ResourceBundle bundle, String dsKey) {
		BasicDataSource ds = new BasicDataSource();
		// A null prefix would read unprefixed keys such as "jdbc.url".
		dsKey = dsKey == null ? "" : dsKey + ".";
		ds.setDriverClassName(bundle.getString(dsKey + "jdbc.driver"));
		ds.setUrl(bundle.getString(dsKey + "jdbc.url"));
		ds.setUsername(bundle.getString(dsKey + "jdbc.user"));
		ds.setPassword(bundle.getString(dsKey + "jdbc.password"));
		ds.setMaxActive(Integer.parseInt(bundle.getString(dsKey + "jdbc.maxActive")));
		ds.setInitialSize(Integer.parseInt(bundle.getString(dsKey + "jdbc.initialSize")));
		ds.setMinIdle(ds.getInitialSize());
		// The maximum idle count is midway between max active and min idle, using integer
		// division: maxActive 20 and initialSize 5 give minIdle 5 and maxIdle 12.
		ds.setMaxIdle((ds.getMaxActive()+ds.getMinIdle())/2);
		ds.setTestOnBorrow(Boolean.parseBoolean(bundle.getString(dsKey + "jdbc.testOnBorrow")));
		ds.setTestOnReturn(Boolean.parseBoolean(bundle.getString(dsKey + "jdbc.testOnReturn")));
		ds.setLogAbandoned(Boolean.parseBoolean(bundle.getString(dsKey + "jdbc.logAbandoned")));
		ds.setRemoveAbandoned(Boolean.parseBoolean(bundle.getString(dsKey + "jdbc.removeAbandoned")));
		ds.setTestWhileIdle(Boolean.parseBoolean(bundle.getString(dsKey + "jdbc.testWhileIdle")));
		ds.setRemoveAbandonedTimeout(Integer.parseInt(bundle.getString(dsKey + "jdbc.removeAbandonedTimeout")));
		ds.setNumTestsPerEvictionRun(Integer.parseInt(bundle.getString(dsKey + "jdbc.numberTestsPerEvictionRun")));
		ds.setMinEvictableIdleTimeMillis(Long.parseLong(bundle.getString(dsKey + "jdbc.minEvictableIdleTimeMillis")));
		ds.setTimeBetweenEvictionRunsMillis(Long.parseLong(bundle.getString(dsKey + "jdbc.timeBetweenEvictionRunsMillis")));
		ds.setValidationQuery(bundle.getString(dsKey + "jdbc.validationQuery"));
		return ds;
	}

	/**
	 * 准备JNDI参照
	 */
	public static void startup() {
		try {
			Context context = new InitialContext();
			Set<Map.Entry<String, DataSource>> dsEntrySet = DS_MAPPING.entrySet();
			for (Map.Entry<String, DataSource> dsEntry : dsEntrySet) {
				// Needs a JNDI provider in the environment; if a bind fails, the earlier entries
				// stay bound, and running startup twice fails on names that are already bound.
				context.bind(dsEntry.getKey(), dsEntry.getValue());
			}
		} catch (NamingException e) {
			throw new AlvetiaException("绑定数据源出错", e);
		}
	}

	/**
	 * 关闭JNDI参照
	 */
	public static void shutdown() {
		try {
			Context context = new InitialContext();
			Set<Map.Entry<String, DataSource>> dsEntrySet = DS_MAPPING.entrySet();
			for (Map.Entry<String, DataSource> dsEntry : dsEntrySet) {
				context.unbind(dsEntry.getKey());
			}
		} catch (NamingException e) {
			throw new AlvetiaException("绑定数据源出错", e);
		}
	}

	/**
	 * 获取数据库连接
	 * 
	 * @return
	 */
	public static Connection getCfgConnection() {
		Connection conn = null;
		try {
			// Returns null on any failure, so callers must check before use.
			conn = CFG_DS.getConnection();
		} catch (Throwable e) {
			logger.error("取得数据库连接出错", e);
		}
		return conn;
	}

	/**
	 * 获取数据库连接
	 * 
	 * @param ds  jndi
	 * @return
	 */
	public static Connection getConnection(String ds) {
		Connection conn = null;
		try {
			// An unknown name makes getDS throw, which is caught here, so this also yields null.
			conn = getDS(ds).getConnection();
		} catch (Throwable e) {
			logger.error("取得数据库连接出错", e);
		}
		return conn;
	}
	
	/**
	 * 
	 * @param conn
	 */
	public static void close(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			if (!conn.isClosed()) {
				conn.close();
			}
		} catch (Throwable e) {
			// Logged rather than thrown, so these close methods can run in finally blocks without
			// replacing the exception already in flight.
			logger.error("关闭Connection出错", e);
		}
	}
	
	/**
	 * 
	 * @param stmt
	 */
	public static void close(Statement stmt) {
		if (stmt == null) {
			return;
		}
		try {
			if (!stmt.isClosed()) {
				stmt.close();
			}
		} catch (Throwable e) {
			logger.error("关闭Statement出错", e);
		}
	}
	
	/**
	 * 
	 * @param rs
	 */
	public static void close(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			if (!rs.isClosed()) {
				rs.close();
			}
		} catch (Throwable e) {
			logger.error("关闭ResultSet出错", e);
		}
	}
	
	/**
	 * 取得当前序列值
	 * 
	 * @return
	 */
	public static long getCurrVal(Connection conn) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(CURR_VAL_SQL);
			rs = stmt.executeQuery();
			// The result of next is ignored; if no row comes back, getLong fails and surfaces as
			// AlvetiaException. last_insert_id is tracked per MySQL connection, so conn must be
			// the one that did the insert.
			rs.next();
			return rs.getLong(1);
		} catch (Throwable e) {
			throw new AlvetiaException("获取当前序列出错", e);
		} finally {
			// The ResultSet is closed before the Statement that produced it.
			close(rs);
			close(stmt);
		}
	}
	
	/**
	 * 设置数据库连接自动提交始终模式
	 * 
	 * @param conn  Connection
	 * @param autoCommit  目标状态
	 */
	public static void setAutoCommit(Connection conn, Boolean autoCommit) {
		// Pairs with getAutoCommit: a null saved value, from a null connection or a failed read,
		// makes restoring it a no-op.
		if (conn == null || autoCommit == null) {
			return;
		}
		try {
			conn.setAutoCommit(autoCommit);
		} catch (SQLException e) {
			logger.error("设置AutoCommit出错", e);
		}
	}
	
	/**
	 * 获取数据库连接自动提交始终模式
	 * 
	 * @param conn
	 */
	public static Boolean getAutoCommit(Connection conn) {
		if (conn == null) {
			return null;
		}
		Boolean autoCommit = null;
		try {
			autoCommit = conn.getAutoCommit();
		} catch (SQLException e) {
			logger.error("获取AutoCommit出错", e);
		}
		return autoCommit;
	}
	
	/**
	 * 提交当前事务
	 * 
	 * @param conn  Connection
	 */
	public static void commit(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			conn.commit();
		} catch (SQLException e) {
			// Unlike rollback, a failed commit reaches the caller, while rollback called from a
			// catch block only logs and keeps the original error.
			throw new AlvetiaException("提交事务出错", e);
		}
	}
	
	/**
	 * 回滚当前事务
	 * 
	 * @param conn  Connection
	 */
	public static void rollback(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			conn.rollback();
		} catch (SQLException e) {
			logger.error("回滚事务出错", e);
		}
	}
	
	/**
	 * 设置数据库连接为“No Wait Lock”模式
	 * 
	 * @param conn
	 */
	public static void setNoWaitModel(Connection conn) {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(SET_SESSION_NOWAIT_SQL);
			stmt.execute();
		} catch (Throwable e) {
			throw new AlvetiaException("设置No wait lock mode 出错", e);
		} finally {
			close(stmt);
		}
	}
	
	/**
	 * 取得配置库连接池
	 * 
	 * @return
	 */
	public static DataSource getCfgDS() {
		return CFG_DS;
	}
	
	/**
	 * 取得数据源
	 * 
	 * @param ds  jndi path
	 * @return
	 */
	public static DataSource getDS(String ds) {
		// Hashtable rejects a null key, so getDS(null) throws NullPointerException rather than
		// AlvetiaException.
		DataSource datasource = DS_MAPPING.get(ds);
		if (datasource == null) {
			throw new AlvetiaException("不存在的数据源[" + ds + "]");
		}
		return datasource;
	}
	
}

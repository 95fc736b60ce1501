/*
 * Exercises DBUtil and Profile against the database set up by the profile resource. The tests
 * cover getting a connection, rejecting an unknown data source and reading the last generated id.
 * They also cover setting the lock wait timeout, failing a commit on a closed connection, and
 * binding data sources into JNDI on startup and unbinding them on shutdown. Tests that keep a
 * connection open close it in finally through DBUtil.close.
 */
package com.alvetia.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.Test;

public class DBUtilTest {

	/**
	 * Expects at least one row and returns the first column of the first row as a long; the
	 * statement and result set are closed on exit.
	 */
	private static long queryLong(Connection conn, String sql) throws Exception {
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			assertTrue(rs.next());
			return rs.getLong(1);
		}
	}

	@Test
	public void cfgConnectionAnswersQuery() throws Exception {
		Connection conn = DBUtil.getCfgConnection();
		try {
			assertEquals(1, queryLong(conn, "select 1"));
		} finally {
			DBUtil.close(conn);
		}
	}

	@Test(expected = AlvetiaException.class)
	public void unknownDataSourceFails() {
		DBUtil.getDS("jdbc/unknown");
	}

	@Test
	public void currValIsLastInsertedIdOfConnection() throws Exception {
		Connection conn = DBUtil.getConnection(Profile.getProperty("cfg.jndi"));
		try (Statement stmt = conn.createStatement()) {
			// A temporary table is visible only to this connection and is dropped when it closes.
			// Two rows in one insert and a third through a prepared statement give ids 1, 2 and 3
			// on a fresh table, so getCurrVal should return the largest id, 3.
			stmt.execute("create temporary table curr_val_test(id int auto_increment primary key, v int)");
			stmt.executeUpdate("insert into curr_val_test(v) values(1), (2)");
			try (PreparedStatement insert = conn.prepareStatement("insert into curr_val_test(v) values(?)")) {
				insert.setInt(1, 3);
				insert.executeUpdate();
			}
			assertEquals(queryLong(conn, "select max(id) from curr_val_test"), DBUtil.getCurrVal(conn));
		} finally {
			DBUtil.close(conn);
		}
	}

	@Test
	public void noWaitModelSetsLockWaitTimeout() throws Exception {
		Connection conn = DBUtil.getCfgConnection();
		try {
			DBUtil.setNoWaitModel(conn);
			// The test expects setNoWaitModel to set the session's innodb_lock_wait_timeout to one
			// second.
			assertEquals(1, queryLong(conn, "select @@innodb_lock_wait_timeout"));
		} finally {
			DBUtil.close(conn);
		}
	}

	@Test(expected = AlvetiaException.class)
	public void failedCommitThrows() throws Exception {
		Connection conn = DBUtil.getCfgConnection();
		// Closing the connection first makes the commit fail, and the test expects DBUtil to
		// report that as AlvetiaException.
		conn.close();
		DBUtil.commit(conn);
	}

	@Test
	public void startupBindsDataSourcesInJndiAndShutdownUnbinds() throws Exception {
		String name = Profile.getProperty("cfg.jndi");
		DBUtil.startup();
		try {
			// The object bound under the cfg.jndi name must be the very instance that getCfgDS
			// returns.
			assertSame(DBUtil.getCfgDS(), new InitialContext().lookup(name));
			try {
				// A second startup tries to bind names that are already bound and is expected to
				// throw.
				DBUtil.startup();
				fail("a bound name was bound again");
			} catch (AlvetiaException e) {
				// the names stay bound
			}
		} finally {
			DBUtil.shutdown();
		}
		try {
			// After shutdown, looking the name up must throw NameNotFoundException.
			new InitialContext().lookup(name);
			fail(name + " still bound");
		} catch (NameNotFoundException e) {
			// unbound
		}
	}

	@Test
	public void profileReadsSettings() {
		// The test profile sets native to true and sequence.jndi to jdbc/sequence, and has no key
		// named no.such.key.
		assertTrue(Profile.isNative());
		assertEquals("jdbc/sequence", Profile.getProperty("sequence.jndi"));
		assertEquals(null, Profile.getProperty("no.such.key"));
	}
}

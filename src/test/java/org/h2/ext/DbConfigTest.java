/*
 * Checks that the DbConfig constants take the values set in the H2 properties.
 */
package org.h2.ext;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DbConfigTest {

	@Test
	public void valuesComeFromH2Properties() {
		assertEquals(10, DbConfig.MAX_CONNECTIONS);
		assertEquals(16, DbConfig.QUERY_CACHE_SIZE);
		assertEquals(2000, DbConfig.ANALYZE_AUTO);
	}
}

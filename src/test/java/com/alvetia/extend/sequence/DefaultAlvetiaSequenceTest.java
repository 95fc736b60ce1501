/*
 * Checks that starting a DefaultAlvetiaSequence bean adds its row to sys_sequence, and that its
 * values then rise by one per call. The row is deleted first, so it can only come back if startup
 * adds it. A DefaultSequence bean on the sequence.jndi data source does the table work.
 */
package com.alvetia.extend.sequence;

import static org.junit.Assert.assertEquals;

import com.alvetia.common.utils.DBUtil;
import com.alvetia.common.utils.Profile;
import com.taobao.tddl.client.sequence.impl.DefaultSequence;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class DefaultAlvetiaSequenceTest {

	@Test
	public void startupAddsRowAndValuesRise() {
		DataSource ds = DBUtil.getDS(Profile.getProperty("sequence.jndi"));
		JdbcTemplate jdbc = new JdbcTemplate(ds);
		jdbc.update("delete from sys_sequence where name = ?", "test_seq");

		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean("tddlSequence", DefaultSequence.class,
				bd -> bd.getPropertyValues().add("dataSource", ds));
		context.registerBean("testSequence", DefaultAlvetiaSequence.class,
				bd -> bd.getPropertyValues().add("sequence", "test_seq"));
		// refresh initialises the beans, and that is where the sequence row is expected to be
		// inserted.
		context.refresh();
		try {
			assertEquals(Integer.valueOf(1), jdbc.queryForObject(
					"select count(*) from sys_sequence where name = ?", Integer.class, "test_seq"));
			AlvetiaSequence sequence = context.getBean(AlvetiaSequence.class);
			// The first value depends on the row's starting value, so later values are checked
			// relative to it.
			long first = sequence.nextValue();
			assertEquals(first + 1, sequence.nextValue());
			assertEquals(first + 2, sequence.nextValue());
		} finally {
			context.close();
		}
	}
}

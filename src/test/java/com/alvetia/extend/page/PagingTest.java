/*
 * Runs the same paging tests once for each interceptor, PaginationInterceptor and
 * DialectStatementHandlerInterceptor, each plugged into a PageSqlSessionFactoryBean. The page_item
 * table is created once for the class and holds ids 1 to 10; ids 4, 7 and 10 are in group b. That
 * leaves seven group-a rows: 1, 2, 3, 5, 6, 8 and 9. The tests expect the interceptor to set the
 * total and page count on the argument object and to cut the rows to the requested page.
 */
package com.alvetia.extend.page;

import static org.junit.Assert.assertEquals;

import com.alvetia.common.utils.DBUtil;
import com.alvetia.extend.easyui.DataGrid;
import com.alvetia.extend.easyui.DataGridArgs;

import java.util.Arrays;
import java.util.List;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.RowBounds;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Both interceptors page a mapper of a PageSqlSessionFactoryBean.
 */
@RunWith(Parameterized.class)
public class PagingTest {

	public interface ItemMapper {
		@Select("select id from page_item where grp = #{grp} order by id")
		List<Integer> find(ItemArgs args);
	}

	/**
	 * Extends DataGridArgs, so the argument carries page and rows and also a grp value for #{grp},
	 * which defaults to a.
	 */
	public static class ItemArgs extends DataGridArgs {
		private String grp = "a";

		public String getGrp() {
			return grp;
		}
	}

	@Parameters(name = "{0}")
	public static List<Object[]> interceptors() {
		return Arrays.asList(new Object[][] {{PaginationInterceptor.class}, {DialectStatementHandlerInterceptor.class}});
	}

	private final ItemMapper mapper;

	/**
	 * JUnit 4 makes one test instance per test method, so each test builds its own context here
	 * and closes it in closeContext.
	 */
	private final GenericApplicationContext context = new GenericApplicationContext();

	public PagingTest(Class<? extends Interceptor> interceptor) {
		// The interceptor gets the JdbcTemplate by reference, and the session factory gets the
		// interceptor as its only plugin.
		context.registerBean("jdbcTemplate", JdbcTemplate.class, () -> new JdbcTemplate(DBUtil.getCfgDS()));
		context.registerBean("pageInterceptor", interceptor,
				bd -> bd.getPropertyValues().add("jdbcTemplate", new RuntimeBeanReference("jdbcTemplate")));
		context.registerBean("sqlSessionFactory", PageSqlSessionFactoryBean.class, bd -> bd.getPropertyValues()
				.add("dataSource", DBUtil.getCfgDS()).add("plugins", new RuntimeBeanReference("pageInterceptor")));
		context.registerBean("itemMapper", MapperFactoryBean.class, bd -> bd.getPropertyValues()
				.add("mapperInterface", ItemMapper.class).add("sqlSessionFactory", new RuntimeBeanReference("sqlSessionFactory")));
		context.refresh();
		mapper = context.getBean(ItemMapper.class);
	}

	@After
	public void closeContext() {
		context.close();
	}

	@BeforeClass
	public static void createItems() {
		JdbcTemplate jdbc = new JdbcTemplate(DBUtil.getCfgDS());
		jdbc.execute("drop table if exists page_item");
		jdbc.execute("create table page_item(id int primary key, grp varchar(10) not null)");
		for (int id = 1; id <= 10; id++) {
			// id % 3 == 1 holds for 1, 4, 7 and 10; excluding 1 leaves 4, 7 and 10 in group b.
			jdbc.update("insert into page_item(id, grp) values(?, ?)", id, id % 3 == 1 && id > 1 ? "b" : "a");
		}
	}

	@AfterClass
	public static void dropItems() {
		new JdbcTemplate(DBUtil.getCfgDS()).execute("drop table page_item");
	}

	/**
	 * Asks for one page of three rows. Seven matching rows make a total of 7 and ceil(7 / 3) = 3
	 * pages; for example, page 2 holds ids 5, 6 and 8.
	 */
	private DataGrid<Integer> page(int page) {
		ItemArgs args = new ItemArgs();
		args.setPage(page);
		args.setRows(3);
		DataGrid<Integer> grid = new DataGrid<Integer>(args, mapper.find(args));
		assertEquals(7, grid.getTotal());
		assertEquals(3, args.getPageNumber());
		return grid;
	}

	@Test
	public void firstPage() {
		assertEquals(Arrays.asList(1, 2, 3), page(1).getRows());
		// the shared default bounds of unpaged queries stay unchanged
		assertEquals(0, RowBounds.DEFAULT.getOffset());
		assertEquals(Integer.MAX_VALUE, RowBounds.DEFAULT.getLimit());
	}

	@Test
	public void pagePastTheLastGivesTheLastPage() {
		// Pages 4 and 9 are both past the last page, and both give page 3, whose only row is id 9.
		assertEquals(Arrays.asList(9), page(4).getRows());
		assertEquals(Arrays.asList(9), page(9).getRows());
		ItemArgs none = new ItemArgs();
		none.grp = "c";
		none.setPage(2);
		none.setRows(3);
		// Group c matches nothing, so the result is empty and the page is reset to 1.
		assertEquals(Arrays.asList(), mapper.find(none));
		assertEquals(1, none.getPage());
	}

	@Test
	public void argsWithoutRowsAreNotPaged() {
		// rows is never set, so all seven group-a rows come back in id order.
		assertEquals(Arrays.asList(1, 2, 3, 5, 6, 8, 9), mapper.find(new ItemArgs()));
	}
}

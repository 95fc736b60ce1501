/*
 * Runs a small end-to-end demo: it loads the Spring context from example.xml and makes sure table
 * example_item holds rows 1 to 7. It then calls ItemMapper with page 2 of 3 rows as the argument
 * and prints the resulting DataGrid as JSON. Last, it prints two values drawn from the
 * AlvetiaSequence bean. The context is closed in finally, so its beans are released even when a
 * step throws.
 */
package com.alvetia.example;

import com.alvetia.extend.easyui.DataGrid;
import com.alvetia.extend.easyui.DataGridArgs;
import com.alvetia.extend.sequence.AlvetiaSequence;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <p>Example 分页查询一张小表并取两个序列值</p>
 */
public class Example {

	public interface ItemMapper {
		@Select("select id, name from example_item order by id")
		List<Map<String, Object>> find(DataGridArgs args);
	}

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example.xml");
		try {
			JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
			jdbc.execute("create table if not exists example_item(id int primary key, name varchar(20) not null)");
			for (int id = 1; id <= 7; id++) {
				// insert ignore skips ids that already exist, so running the demo again keeps the
				// seven rows instead of failing on the primary key.
				jdbc.update("insert ignore into example_item(id, name) values(?, ?)", id, "item " + id);
			}

			// 如EasyUI datagrid请求 page=2&rows=3
			DataGridArgs gridArgs = new DataGridArgs();
			gridArgs.setPage(2);
			gridArgs.setRows(3);
			DataGrid<Map<String, Object>> grid = new DataGrid<Map<String, Object>>(gridArgs,
					context.getBean(ItemMapper.class).find(gridArgs));
			System.out.println(new ObjectMapper().writeValueAsString(grid));

			AlvetiaSequence sequence = context.getBean(AlvetiaSequence.class);
			System.out.println("sequence: " + sequence.nextValue() + ", " + sequence.nextValue());
		} finally {
			context.close();
		}
	}
}

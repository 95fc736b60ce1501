/*
 * Pairs one page of rows with its Page, so getTotal reports the full record count rather than the
 * size of the list.
 */
package com.alvetia.extend.easyui;

import java.util.List;

/**
 * <p>DataGrid&lt;T&gt; 表格数据</p>
 */
public class DataGrid<T> {

	/** 分页信息 */
	private Page page;

	/** 表格数据 */
	private List<T> data;

	public DataGrid(Page page, List<T> data) {
		this.page = page;
		this.data = data;
	}

	public int getTotal() {
		return page.getRecordNumber();
	}

	public List<T> getRows() {
		return this.data;
	}
}

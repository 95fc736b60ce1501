/*
 * Receives the grid's paging and sorting request, storing page size and index through PageAdaptor
 * and keeping the sort column and direction.
 */
package com.alvetia.extend.easyui;

/**
 * <p>DataGridArgs 加载Datagrid数据使用的参数</p>
 */
public class DataGridArgs extends PageAdaptor implements DataGridPageAction{
	
	/** 排序列名 */
	private String sorter;

	/** 升降序列 ORDER_ASC|ORDER_DESC */
	private String order;


	@Override
	public void setPage(int pageIndex) {
		// The grid counts pages from 1 and the stored index counts from 0, so page 3 becomes index
		// 2.
		setPageIndex(pageIndex - 1);
	}

	@Override
	public void setRows(int pageSize) {
		setPageSize(pageSize);
	}

	@Override
	public void setSort(String sorter) {
		this.sorter = sorter;
	}

	@Override
	public void setOrder(String order) {
		this.order = order;
	}

	public String getSorter() {
		return sorter;
	}

	public String getOrder() {
		return order;
	}
}

package com.alvetia.extend.easyui;

/**
 * <p>DataGridPageAction DataGrid分页支持模式</p>
 *
 */
public interface DataGridPageAction {

	/** 升序 */
	static final String ORDER_ASC = "asc";

	/** 降序 */
	static final String ORDER_DESC = "desc";

	/**
	 * 设置页索引
	 *
	 * @param pageIndex 页索引
	 */
	void setPage(int pageIndex);

	/**
	 * 设置每页行数
	 *
	 * @param pageSize 每页行数
	 */
	void setRows(int pageSize);

	/**
	 * 设置排序列名
	 *
	 * @param sorter 排序列名
	 */
	void setSort(String sorter);

	/**
	 * 升降序列 {@link DataGridPageAction#ORDER_ASC}|{@link DataGridPageAction#ORDER_DESC}
	 *
	 * @param order 升降序列
	 */
	void setOrder(String order);
}

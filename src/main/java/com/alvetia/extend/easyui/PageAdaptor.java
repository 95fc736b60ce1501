/*
 * Keeps paging state as a zero-based pageIndex and a pageSize, and also offers them as a one-based
 * page and as rows, the names the grid sends. pageNumber and recordNumber are plain holders for
 * the computed totals.
 */
package com.alvetia.extend.easyui;

/**
 * <p>PageAdaptor 数据分页信息的默认实现</p>
 * <p>页索引从0开始；分页大小为0（默认）时不分页。</p>
 */
public class PageAdaptor implements Page {

	/** 当前页索引，分页拦截器按此字段名反射设置 */
	private int pageIndex;

	/** 分页大小 */
	private int pageSize;

	/** 分页数量 */
	private int pageNumber;

	/** 数据记录数量 */
	private int recordNumber;

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	/**
	 * 页码从1开始
	 */
	public int getPage() {
		// Page 1 is index 0, so setPage(2) stores index 1 and getPage reads 2 back.
		return pageIndex + 1;
	}

	public int getCurrentPage() {
		return getPage();
	}

	public void setPage(int page) {
		setPageIndex(page - 1);
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getRows() {
		return pageSize;
	}

	public void setRows(int rows) {
		setPageSize(rows);
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}
}

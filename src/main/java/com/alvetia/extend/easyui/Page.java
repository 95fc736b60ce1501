package com.alvetia.extend.easyui;

/**
 * <p>Page 数据分页信息</p>
 *
 */
public interface Page {

    /**
     * 获取当前页索引
     *
     * @return 当前页索引
     */
    int getPageIndex();

    /**
     * 获取结果集当前页码
     *
     * @return 结果集当前页码
     */
    int getCurrentPage();

    /**
     * 获取分页大小
     *
     * @return 分页大小
     */
    int getPageSize();

    /**
     * 获取分页数量
     *
     * @return 分页数量
     */
    int getPageNumber();

    /**
     * 获取数据记录数量
     *
     * @return 数据记录数量
     */
    int getRecordNumber();

    int getPage();


    void setPageSize(int pageSize);

    /**
     * Zero-based. The pagination interceptor multiplies it by the page size to get the row offset.
     */
    void setPageIndex(int pageIndex);

    void setPageNumber(int pageNumber);

    void setRecordNumber(int recordNumber);

    void setPage(int page);

    int getRows();

    void setRows(int rows);
}

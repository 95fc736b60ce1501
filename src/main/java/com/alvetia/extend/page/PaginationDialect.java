package com.alvetia.extend.page;

/**
 * <p>PaginationDialect 数据库分页方言</p>
 *
 */
public interface PaginationDialect {

    /**
     * 根据数据库专用Pagination SQL
     *
     * @param sql    被分页的SQL
     * @param offset 偏移量
     * @param limit  结果数量
     * @return 标准的分页语句
     */
    public String getLimitString(String sql, int offset, int limit);
}

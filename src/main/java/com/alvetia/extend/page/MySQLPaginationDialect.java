/*
 * Appends a MySQL LIMIT offset, count clause to a query. For example, offset 3 and limit 3 turn
 * select id from t into select id from t LIMIT 3, 3.
 */
package com.alvetia.extend.page;

/**
 * <p>MySQLPaginationDialect MySQL分页方言</p>
 */
public class MySQLPaginationDialect implements PaginationDialect {

    /**
     * offset与limit由分页拦截器计算得出，直接写入语句
     */
    @Override
    public String getLimitString(String sql, int offset, int limit) {
        return new StringBuilder(sql.length() + 24).append(sql).append(" LIMIT ").append(offset)
                                                   .append(", ").append(limit).toString();
    }
}

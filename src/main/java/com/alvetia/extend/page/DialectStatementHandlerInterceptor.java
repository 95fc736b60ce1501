/*
 * Runs ahead of each StatementHandler.prepare. It reaches the prepared-statement delegate and its
 * RowBounds, restores the shared default bounds, and for paged parameters issues the count through
 * JdbcTemplate with the same bound values before swapping in new bounds. Preparation proceeds
 * afterwards in every case. The static Configuration, set by PageSqlSessionFactoryBean, and the
 * injected JdbcTemplate must both be present before a paged query runs.
 */
package com.alvetia.extend.page;

import com.alvetia.extend.easyui.Page;

import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.executor.ExecutorException;
import org.apache.ibatis.executor.statement.PreparedStatementHandler;
import org.apache.ibatis.executor.statement.RoutingStatementHandler;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.ParameterMode;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.property.PropertyTokenizer;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.type.TypeHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <p>DialectStatementHandlerInterceptor 分页SQL语句拦截器</p>
 * <p/>
 * <p>如果查询参数对象实现了Page接口且分页大小有效，则先执行COUNT查询，
 * 将记录数量和分页数量设置到参数对象中，再根据页索引和分页大小设置
 * RowBounds的offset和limit。</p>
 */
@Intercepts({@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class})})
public class DialectStatementHandlerInterceptor implements Interceptor {

    // These equal MyBatis's RowBounds.NO_ROW_OFFSET and NO_ROW_LIMIT, the bounds of an unpaged
    // query.
    public static final int DEFAULT_OFFSET = 0;
    public static final int DEFAULT_LIMIT = Integer.MAX_VALUE;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    // Read once at construction, so a later change of log level is not seen.
    private final boolean isDebugEnabled = logger.isDebugEnabled();

    private JdbcTemplate jdbcTemplate;
    // Static, so every interceptor instance uses the Configuration of the factory built last.
    private static Configuration configuration;

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // The target must be a RoutingStatementHandler whose delegate field holds a
        // PreparedStatementHandler; other statement types fail these casts.
        RoutingStatementHandler statement = (RoutingStatementHandler) invocation.getTarget();
        PreparedStatementHandler handler = (PreparedStatementHandler) ReflectUtil.getFieldValue(statement, "delegate");

        RowBounds rowBounds = (RowBounds) ReflectUtil.getFieldValue(handler, "rowBounds");

        // 如果滚动分页参数是系统默认值，则需要重新放置到rowBounds默认参数中
        resetDefaultRowBounds(rowBounds);

        BoundSql boundSql = statement.getBoundSql();
        Object arg = boundSql.getParameterObject();
        if(isPaged(arg, rowBounds)) {
            if (isDebugEnabled)
                logger.debug("Process self define page bussness.");

            String sql = boundSql.getSql();
            List<ParameterMapping> parameterMappings = boundSql.getParameterMappings();
            // One slot per parameter mapping, in placeholder order; OUT mappings leave their slot
            // null.
            Object[] properties = new Object[parameterMappings==null?0:parameterMappings.size()];
            // The original SQL becomes a derived table, so select * from t where x = ? becomes
            // SELECT COUNT(*) FROM (select * from t where x = ?) as a, and its placeholders keep
            // their order.
            String countSql = "SELECT COUNT(*) FROM (" + sql + ") as a";

            if (isDebugEnabled) logger.debug("Generate count sql:{}.", countSql);

            //设置SQL的参数
            TypeHandlerRegistry typeHandlerRegistry = configuration.getTypeHandlerRegistry();
            if (parameterMappings != null) {
                MetaObject metaObject = arg == null ? null : configuration.newMetaObject(arg);
                for (int i = 0; i < parameterMappings.size(); i++) {
                    ParameterMapping parameterMapping = parameterMappings.get(i);
                    if (parameterMapping.getMode() != ParameterMode.OUT) {
                        String propertyName = parameterMapping.getProperty();
                        PropertyTokenizer prop = new PropertyTokenizer(propertyName);
                        Object value;
                        // Values are resolved in this order: no argument, then an argument with
                        // its own type handler used whole, then an additional parameter by full
                        // name, then a foreach item, and last a property of the argument.
                        if (arg == null) {
                            value = null;
                        } else if (typeHandlerRegistry.hasTypeHandler(arg.getClass())) {
                            value = arg;
                        } else if (boundSql.hasAdditionalParameter(propertyName)) {
                            value = boundSql.getAdditionalParameter(propertyName);
                        } else if (propertyName.startsWith("__frch_") && boundSql.hasAdditionalParameter(prop.getName())) {
                            value = boundSql.getAdditionalParameter(prop.getName());
                            if (value != null) {
                                value = configuration.newMetaObject(value).getValue(propertyName.substring(prop.getName().length()));
                            }
                        } else {
                            value = metaObject == null ? null : metaObject.getValue(propertyName);
                        }
                        TypeHandler typeHandler = parameterMapping.getTypeHandler();
                        // A mapping without a type handler stops the whole query with an
                        // ExecutorException before any count runs.
                        if (typeHandler == null) {
                            throw new ExecutorException("There was no TypeHandler found for parameter " + propertyName + " of statement " + sql);
                        }
                        properties[i] = value;
                    }
                }
            }

            if (isDebugEnabled) {
                // Used only for the log: each ? becomes '{}' so that SLF4J fills in the bound
                // values.
                String execSql = countSql.replace("?", "'{}'");
                logger.debug("Execute query count sql:" + execSql, properties);
            }
            Page page = (Page) arg;
            // The count runs on the JdbcTemplate's own DataSource, not on the intercepted
            // Connection.
            page.setRecordNumber(jdbcTemplate.queryForObject(countSql, properties, Integer.class));
            if (isDebugEnabled) logger.debug("Set record number {} to query parameter.", page.getRecordNumber());

            // Ceiling division: 45 records at size 10 give 4 + 1 = 5 pages, 40 records give 4, and
            // 0 give 0. isPaged guarantees the size is positive.
            page.setPageNumber(page.getRecordNumber() / page.getPageSize() + (page.getRecordNumber() % page.getPageSize() > 0 ? 1 : 0));
            if (isDebugEnabled) logger.debug("Set page number {} to query parameter.", page.getPageNumber());

            // Gives the handler's result set handler, which applies the bounds, a new RowBounds, so
            // proceed() runs with the new offset and limit and no shared instance is changed.
            setPageRowBounds(handler, page);
        }

        return invocation.proceed();
    }

    // Restores the shared RowBounds.DEFAULT if anything changed it, so unpaged queries read every
    // row.
    private void resetDefaultRowBounds(RowBounds rowBounds) {
        if (DEFAULT_OFFSET == rowBounds.getOffset() && DEFAULT_LIMIT == rowBounds.getLimit()){
            return;
        }
        // Other non-default bounds, such as a caller's own RowBounds, are left as they are.
        if (rowBounds == RowBounds.DEFAULT ){
            if (isDebugEnabled) logger.debug("Current RowBounds is default RowBounds.");
            ReflectUtil.setFieldValue(rowBounds, "offset", DEFAULT_OFFSET);
            ReflectUtil.setFieldValue(rowBounds, "limit", DEFAULT_LIMIT);
            if (isDebugEnabled) logger.debug("reset default RowBounds.");
        }
    }

    private void setPageRowBounds(PreparedStatementHandler handler, Page page) {
        // An index past the last page is moved to the last page, or to 0 when there are no pages.
        // Page implementations must have a field named "pageIndex" for this.
        if (page.getPageIndex() >= page.getPageNumber()) {
            // For example, pageNumber 5 and index 7 give index 4, and pageNumber 0 gives index 0.
            int pageIndex = Math.max(page.getPageNumber() - 1, 0);
            if (isDebugEnabled)
                logger.debug("pageIndex greater than pageNumber. Set {} to pageIndex.", pageIndex);

            ReflectUtil.setFieldValue(page, "pageIndex", pageIndex);
        }

        int limit = page.getPageSize();
        // For example, index 4 and size 10 give offset 40 and limit 10, which is rows 41 to 50.
        int offset = page.getPageIndex() * limit;
        if (isDebugEnabled)
            logger.debug("Set offset {} to query bound.", offset);

        ReflectUtil.setFieldValue(ReflectUtil.getFieldValue(handler, "resultSetHandler"), "rowBounds", new RowBounds(offset, limit));

        if (isDebugEnabled)
            logger.debug("Set limit {} to query bound.", limit);
    }

    private boolean isPaged(Object arg, RowBounds rowBounds) {
        // A null argument is not an instance, so it is never paged.
        if (!Page.class.isInstance(arg)){
            return false;
        }
        Page page = (Page)arg;
        // A size of zero or less, or of Integer.MAX_VALUE, leaves the query unpaged and uncounted.
        return page.getPageSize()>0&&page.getPageSize()<Integer.MAX_VALUE;
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies only targets that match the @Intercepts signature, here
        // StatementHandler.
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public static void setConfiguration(Configuration configuration) {
        DialectStatementHandlerInterceptor.configuration = configuration;
    }
}

/*
 * Adds page-by-page loading to MyBatis statements whose parameter object is a Page with a usable
 * page size, by intercepting StatementHandler.prepare. It reads the row bounds, bound SQL and
 * configuration out of the statement delegate by reflection. It runs a COUNT(*) query that wraps
 * the original SQL through the JdbcTemplate, binding the same parameter values, and writes the
 * record and page totals back onto the Page. It then pulls pageIndex back into range, swaps the
 * bound SQL for a MySQL LIMIT form and lets the prepare go on. The Page passed in is changed in
 * place, so callers read the totals from it afterwards.
 */
package com.alvetia.extend.page;

import com.alvetia.extend.easyui.Page;

import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.executor.ExecutorException;
import org.apache.ibatis.executor.statement.PreparedStatementHandler;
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

@Intercepts(
        @Signature(
            type = StatementHandler.class,
            method = "prepare",
            args = { Connection.class })
        )
public class PaginationInterceptor implements Interceptor{
    private final Logger logger = LoggerFactory.getLogger(getClass());
    // Read once when the object is built, so a later change of log level does not affect the
    // blocks guarded by this flag; resetDefaultRowBounds checks the logger each time instead.
    private final boolean isDebugEnabled = logger.isDebugEnabled();
    
    /**JDBC模板*/
    private JdbcTemplate jdbcTemplate;
    
    public Object intercept(Invocation invocation) throws Throwable {
        //获取代理对象    
        StatementHandler statementHandler =  (StatementHandler) invocation.getTarget();
        // The cast means the field named "delegate" must hold a PreparedStatementHandler; any
        // other statement kind fails here with ClassCastException.
        PreparedStatementHandler statementDelegate = (PreparedStatementHandler)ReflectUtil.getFieldValue(statementHandler, "delegate");
        RowBounds rowBounds = (RowBounds)ReflectUtil.getFieldValue(statementDelegate, "rowBounds");
        BoundSql boundSql = (BoundSql)ReflectUtil.getFieldValue(statementDelegate, "boundSql");
        // Statements that are not paged go on untouched, before any count query or SQL rewrite.
        if(!isPaged(boundSql.getParameterObject(), rowBounds)){    //判断是否需要进行分页查询
            return invocation.proceed();
        }
        
        if(isDebugEnabled){
            logger.debug("进行分页逻辑处理");
        }
        Page page = (Page)boundSql.getParameterObject();
        // The raw field is read before it is overwritten below, so this is the unpaged SQL used
        // for both the count query and the LIMIT form.
        String originalSql = (String)ReflectUtil.getFieldValue(boundSql, "sql");
        List<ParameterMapping> parameterMappings=  boundSql.getParameterMappings();
        // One slot per parameter mapping, in the same order as the ? placeholders, so the count
        // query can bind them by position; skipped OUT slots stay null.
        Object [] properties = new Object[parameterMappings == null? 0 : parameterMappings.size()];
        // For example "select * from t where a = ?" becomes "SELECT COUNT(*) FROM (select * from t
        // where a = ?) as a"; the extra 30 characters only presize the builder.
        String countSql = new StringBuilder(originalSql.length() + 30).append("SELECT COUNT(*) FROM (")
        		                                                      .append(originalSql)
        		                                                      .append(") as a").toString();
        if(isDebugEnabled){
            logger.debug("生成查询总数SQL:{}.",countSql);
        }
        Configuration configuration = (Configuration)ReflectUtil.getFieldValue(statementDelegate, "configuration");
        //获取类型处理注册器，类型处理器的功能是进行java类型和数据库类型的转换 
        TypeHandlerRegistry typeHandlerRegistry = configuration.getTypeHandlerRegistry();
        // Each value is resolved in this order: the whole Page when it has its own type handler,
        // then an additional parameter added by dynamic SQL, then a foreach item, then a property
        // of the Page read through MetaObject.
        if (parameterMappings != null) {
            MetaObject metaObject = page == null ? null : configuration.newMetaObject(page);
            for (int i = 0; i < parameterMappings.size(); i++) {
                ParameterMapping parameterMapping = parameterMappings.get(i);
                if (parameterMapping.getMode() == ParameterMode.OUT) {
                    continue;
                }
                String propertyName = parameterMapping.getProperty();
                
                // Splits off the first segment of the property path, which names the foreach item
                // stored as an additional parameter; the text after it is read from that item.
                PropertyTokenizer prop = new PropertyTokenizer(propertyName);
                Object value;
                if (page == null) {
                    value = null;
                } else if (typeHandlerRegistry.hasTypeHandler(page.getClass())) {  //有类型处理器，直接赋值
                    value = page;
                } else if (boundSql.hasAdditionalParameter(propertyName)) { //动态Sql
                    value = boundSql.getAdditionalParameter(propertyName);
                } else if (propertyName.startsWith("__frch_") && boundSql.hasAdditionalParameter(prop.getName())) {
                    //refers to ForEachSqlNode
                    value = boundSql.getAdditionalParameter(prop.getName());
                    if (value != null) {
                        value = configuration.newMetaObject(value).getValue(propertyName.substring(prop.getName().length()));
                    }
                }else {
                    // Plain properties, such as "status", are read from the Page through its
                    // MetaObject.
                    value = metaObject == null ? null : metaObject.getValue(propertyName);
                }

                TypeHandler<?> typeHandler = parameterMapping.getTypeHandler();
                if (typeHandler == null) {
                    throw new ExecutorException("There was no TypeHandler found for parameter " + propertyName + " of statement " + originalSql);
                }
                properties[i] = value;
            }
        }
        // queryForObject expects the count query to return exactly one row with one column.
        page.setRecordNumber(this.jdbcTemplate.queryForObject(countSql, properties, Integer.class));
        // Rounds up: 45 records with page size 10 give 4 + 1 = 5 pages, while 40 records give
        // exactly 4. isPaged has already ensured pageSize is above zero.
        page.setPageNumber(page.getRecordNumber() / page.getPageSize() + (page.getRecordNumber() % page.getPageSize() > 0 ? 1: 0));
        if(isDebugEnabled){
            logger.debug("计算分页信息[总页数:{},总记录数:{}]", page.getPageNumber(), page.getRecordNumber());
        }
        
        // The MySQL dialect is always used, whatever the database behind the configuration.
        PaginationDialect dialect = new MySQLPaginationDialect();
        // An index past the last page is moved to the last page, or to 0 when there are no pages.
        if (page.getPageIndex() >= page.getPageNumber()) {
        	// With 5 pages and a requested index of 7, pageIndex becomes 4; it is set on the field
        	// by reflection.
        	int pageIndex = Math.max(page.getPageNumber() - 1, 0);
			if (logger.isWarnEnabled()) {
				logger.warn("pageIndex greater than pageNumber. Set {} to pageIndex.", pageIndex);
			}
			ReflectUtil.setFieldValue(page, "pageIndex", pageIndex);
		}
        
        int limit = page.getPageSize();
        // pageIndex is zero-based: index 2 with page size 10 gives offset 20.
        int offset = page.getPageIndex() * limit;
        if(isDebugEnabled){
            logger.debug("查询分页数据[起始记录:{},最大记录数:{}]", offset, limit);
        }
        //将分页SQL设置到boundSql
        ReflectUtil.setFieldValue(boundSql, "sql", dialect.getLimitString(originalSql, offset, limit));
        // Done after the SQL rewrite so MyBatis does not skip or cut rows a second time on top of
        // the LIMIT.
        resetDefaultRowBounds(rowBounds);
        if(isDebugEnabled){
            logger.debug("生成分页SQL : " + boundSql.getSql());
        }
        
       
        if(isDebugEnabled){
            logger.debug("执行分页查询");
            // Both branches call proceed exactly once; this one only adds log lines around it.
            Object paginationResult = invocation.proceed();
            logger.debug("分页查询完毕");
            return paginationResult;
        }else{
            return invocation.proceed();  //执行sql操作
        }      
    }

    //判断参数是否为需要分页的Page对象
    private boolean isPaged(Object arg, RowBounds rowBounds){
        // Paging needs a Page parameter with a pageSize strictly between 0 and Integer.MAX_VALUE;
        // a size of 0 or Integer.MAX_VALUE loads every row.
        if(!Page.class.isInstance(arg)){
            return false;
        }
        Page page = (Page)arg;
        return page.getPageSize() > 0 && page.getPageSize() < Integer.MAX_VALUE;
    }
    
    // Returns at once when the bounds are already offset 0 with limit Integer.MAX_VALUE; otherwise
    // only the shared RowBounds.DEFAULT instance is rewritten, and any other RowBounds is left as
    // it is.
    private void resetDefaultRowBounds(RowBounds rowBounds){
        if(0 == rowBounds.getOffset() 
                && Integer.MAX_VALUE == rowBounds.getLimit()){
            return ;
        }
        if(rowBounds == RowBounds.DEFAULT){
            if(logger.isDebugEnabled()){
                logger.debug("Current RowBounds is default RowBounds.");
            }
            ReflectUtil.setFieldValue(rowBounds, "offset", 0);
            ReflectUtil.setFieldValue(rowBounds, "limit", Integer.MAX_VALUE);
            if(logger.isDebugEnabled()){
                logger.debug("reset default RowBounds.");
            }
        }
    }
    
    @Override
    public Object plugin(Object target) {
        // Plugin.wrap returns a proxy only for targets that match the @Intercepts signature, which
        // here is StatementHandler.
        return Plugin.wrap(target, this);
    }

    // No plugin properties are read; the JdbcTemplate comes through its setter instead.
    @Override
    public void setProperties(Properties properties) {
    }

    // Must be set before the first paged query, or the count query has no template.
    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

}

/*
 * Builds the SqlSessionFactory as mybatis-spring does, then hands its Configuration to the
 * interceptor's static field so that paged counts can resolve parameters. Each build overwrites
 * that field, so the factory built last wins.
 */
package com.alvetia.extend.page;

import java.io.IOException;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;

public class PageSqlSessionFactoryBean extends SqlSessionFactoryBean {

    @Override
    protected SqlSessionFactory buildSqlSessionFactory() throws IOException {
        SqlSessionFactory sessionFactory = super.buildSqlSessionFactory();
        if (sessionFactory != null) {
            DialectStatementHandlerInterceptor.setConfiguration(sessionFactory.getConfiguration());
        }
        return sessionFactory;
    }

}

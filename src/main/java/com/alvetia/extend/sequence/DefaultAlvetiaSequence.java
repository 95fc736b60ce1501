/*
 * Hands out sequence numbers from the Spring bean "tddlSequence" under the name set through
 * setSequence. Spring sets the context first and then calls afterPropertiesSet, which fetches that
 * bean, gives it the sequence name and inserts a sys_sequence row starting at 1 when none exists.
 * nextValue only forwards to the bean. Called before initialisation, it hits a null delegate and
 * throws AlvetiaSequenceException.
 */
package com.alvetia.extend.sequence;

import com.alvetia.common.utils.DBUtil;
import com.alvetia.common.utils.AlvetiaException;
import com.alvetia.common.utils.Profile;
import com.taobao.tddl.client.sequence.Sequence;
import com.taobao.tddl.client.sequence.impl.DefaultSequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 默认的序列实现。
 * 
 */
public class DefaultAlvetiaSequence implements AlvetiaSequence, ApplicationContextAware, InitializingBean {
	/**
	 * 上下文
	 */
	private ApplicationContext context;
	/**
	 * 序列
	 */
	private volatile Sequence sequenceLocal;

	/**
	 * Used both as the sys_sequence row key and as the name given to the delegate, so it must be
	 * set before afterPropertiesSet runs.
	 */
	private String sequence;

	/**
	 * {@inheritDoc}
	 */
	public long nextValue() throws AlvetiaSequenceException {
		try {
			// Any Throwable, including Errors, is wrapped as AlvetiaSequenceException.
			return sequenceLocal.nextValue();
		} catch (Throwable e) {
			throw new AlvetiaSequenceException("序列生成失败", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.context = applicationContext;
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterPropertiesSet() throws Exception {
		sequenceLocal = context.getBean("tddlSequence", Sequence.class);
		// Only DefaultSequence has setName, so any other Sequence type is rejected before the name
		// is applied.
		if (!(sequenceLocal instanceof DefaultSequence)) {
			throw new AlvetiaException("未知的序列类型：" + sequenceLocal.getClass().getName());
		}
		((DefaultSequence) sequenceLocal).setName(sequence);
		
		//检查序列在库是否存在，如果不存在进行初始化
		DataSource ds = DBUtil.getDS(Profile.getProperty("sequence.jndi"));
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ds.getConnection();
			stmt = conn.prepareStatement("select 'x' from sys_sequence where name = ?");
			stmt.setString(1, sequence);
			rs = stmt.executeQuery();
			//如果不存在，进行初始化
			if(!rs.next()){
			    // The statement variable is reused for the insert, so the query's result set and
			    // statement are closed here; the finally block closes whatever the variable holds
			    // last.
			    DBUtil.close(rs);
			    DBUtil.close(stmt);
				stmt = conn.prepareStatement("insert into sys_sequence(name, value) values(?, ?)");
				stmt.setString(1, sequence);
				stmt.setLong(2, 1);
				stmt.executeUpdate();
			}
		}catch (Exception e) {
		    // Any failure while getting the connection, checking the row or inserting it is
		    // reported with the sequence name.
		    throw new AlvetiaSequenceException("初始化序列["+sequence+"]出错", e);
        }finally {
		    DBUtil.close(rs);
		    DBUtil.close(stmt);
		    DBUtil.close(conn);
        }
	}

	/**
	 * 设置序列属性<b>sequence</b>。
	 * 
	 * @param sequence
	 *            the sequence to set
	 */
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
}

package com.alvetia.extend.sequence;

/**
 * <p>业务序列接口。</p>
 * <p>Sequence是基于数据库TABLE方式生成的简单全局序列，具有单调递增的特征。</p>
 * <p>序列表在下列脚本中。</p>
 * <pre>
    create table sys_sequence(
        name    varchar(50) not null primary key,
        value   decimal(28) not null
    );
 * </pre>
 */
public interface AlvetiaSequence{
	/**
	 * 生成下一个序列值。
	 * 
	 * @return 序列值。
	 * @exception AlvetiaSequenceException
	 *                严重异常。
	 */
	public long nextValue() throws AlvetiaSequenceException;
}

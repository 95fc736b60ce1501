/*
 * Reports that a sequence value could not be produced or set up, with a message and, optionally,
 * the cause underneath.
 */
package com.alvetia.extend.sequence;

import com.alvetia.common.utils.AlvetiaException;

/**
 * 业务序列错误。
 * 当序列生成，从序列服务器获取信息出错时抛出。
 * 
 */
public class AlvetiaSequenceException extends AlvetiaException{
	private static final long serialVersionUID = 1L;

	public AlvetiaSequenceException(String msg) {
		super(msg);
	}

	public AlvetiaSequenceException(String msg, Throwable e) {
		super(msg, e);
	}
}

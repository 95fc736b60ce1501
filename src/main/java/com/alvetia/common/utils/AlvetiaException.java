/*
 * Unchecked exception for this code base, carrying a message, an optional cause and an optional
 * error code.
 */
package com.alvetia.common.utils;

public class AlvetiaException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null when one of the constructors without a code is used.
	 */
	private String code;
	
	public AlvetiaException(String msg) {
		super(msg);
	}
	
	public AlvetiaException(String code, String msg) {
		super(msg);
		this.code = code;
	}

	public AlvetiaException(String msg, Throwable e) {
		super(msg, e);
	}

	public AlvetiaException(String code, String msg, Throwable e) {
		super(msg, e);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
	
}

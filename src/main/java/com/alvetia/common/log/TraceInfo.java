/*
 * Holds one record of a traced call: trace id, nesting depth, class, method, JSON arguments and
 * result, and start and end times. It is filled through setters and read back through toString,
 * which prints every field on one line.
 */
package com.alvetia.common.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>TraceInfo 一次被跟踪调用的记录</p>
 */
public class TraceInfo {

	/** 跟踪事务ID */
	private String traceId;

	/** 跟踪深度 */
	private int traceDeep;

	private Date beginTime;

	private Date endTime;

	private String clazz;

	private String method;

	/** JSON格式的参数 */
	private String arguments;

	/** JSON格式的返回值 */
	private String result;

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public void setTraceDeep(int traceDeep) {
		this.traceDeep = traceDeep;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	public void setResult(String result) {
		this.result = result;
	}

	@Override
	public String toString() {
		// A new SimpleDateFormat is made on each call because that class keeps mutable state and
		// cannot be shared between threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// Keep this field order: the log test's pattern expects traceId, then traceDeep, and
		// arguments and result directly before beginTime. A null time prints as null instead of
		// being formatted.
		return new StringBuilder("TraceInfo [traceId=").append(traceId)
				.append(", traceDeep=").append(traceDeep)
				.append(", clazz=").append(clazz)
				.append(", method=").append(method)
				.append(", arguments=").append(arguments)
				.append(", result=").append(result)
				.append(", beginTime=").append(beginTime == null ? null : format.format(beginTime))
				.append(", endTime=").append(endTime == null ? null : format.format(endTime))
				.append("]").toString();
	}
}

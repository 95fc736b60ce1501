/*
 * Wraps matched Spring AOP method calls and, only when debug logging is on, builds a TraceInfo for
 * each call and logs it after the call returns or throws. The TraceInfo holds a per-thread trace
 * ID, the nesting depth, the start and end times, the declaring class, the generic method
 * signature, and the arguments and result as JSON. Two ThreadLocals hold state shared by every
 * advised call on a thread. Nested calls reuse the outer call's ID, and the ID is removed when the
 * outermost call ends, so the next top-level call gets a new one. matches picks the advised
 * classes by package name.
 */
package com.alvetia.common.log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;

/**
 * 启用跟踪记录，将自动打印trace日志。
 * 使用JSON格式格式化参数和返回值。
 * 
 */
public class TraceInfoLogAdvistor extends StaticMethodMatcherPointcutAdvisor {

	private static final long serialVersionUID = 1L;

	private static final Log LOGGER = LogFactory.getLog(TraceInfoLogAdvistor.class);
	
	/**
	 * 当前跟踪事务ID
	 */
	private static final ThreadLocal<String> traceId = new ThreadLocal<String>() {
		@Override
		protected String initialValue() {
			// Created lazily on the thread's first get; a nanoTime of 255 would give "TRANS_ff".
			return new StringBuilder("TRANS_").append(Long.toHexString(System.nanoTime())).toString();
		}
	};
	
	/**
	 * 跟踪深度，因为可能存在嵌套调用，此调用没有完成前，调用了其他对象的方法，
	 * 此调用一样能被AOP技术拦截，此标志用于控制跟踪id仅创建一次。
	 */
	private static final ThreadLocal<AtomicInteger> traceDeep = new ThreadLocal<AtomicInteger>() {
		@Override
		protected AtomicInteger initialValue() {
			// Starts at 1 so the outermost call records depth 1. Its finally block then sees 2
			// from getAndDecrement and clears the ID. The counter returns to 1 and stays on the
			// thread.
			return new AtomicInteger(1);
		}
	};

	public TraceInfoLogAdvistor() {
		setAdvice(new MethodInterceptor() {
			@Override
			public Object invoke(MethodInvocation invocation) throws Throwable {
				//日志对象
				TraceInfo trace = LOGGER.isDebugEnabled() ? new TraceInfo() : null;
				//1、处理参数
				if (trace != null) {
					trace.setTraceId(traceId.get());
					// Records the current depth and then increments it, so a call nested inside
					// the outermost one records 2, the next level 3, and so on.
					trace.setTraceDeep(traceDeep.get().getAndIncrement());
					trace.setBeginTime(new Date());
					//Class
					Method method = invocation.getMethod();
					trace.setClazz(method.getDeclaringClass().getName());
					trace.setMethod(method.toGenericString());
					Object[] arguments = invocation.getArguments();
					if (arguments != null && arguments.length != 0) {
						trace.setArguments(toJson(arguments));
					}
				}
				//2、处理返回值
				Object result = null;
				try {
					result = invocation.proceed(); 
					if (trace != null && !Void.class.equals(invocation.getMethod().getReturnType())) {
						if (result != null) {
							trace.setResult(toJson(result));
						} else {
							trace.setResult(null);
						}
					}
				} finally {
					// Runs even when proceed throws; the result is then never set, and the
					// exception still propagates after logging.
					if (trace != null) {
						trace.setEndTime(new Date());
						LOGGER.debug(trace.toString());
					}
					//最外层结束清理跟踪ID
					if (trace != null && traceDeep.get().getAndDecrement() == 2) {
						traceId.remove();
					}
				}
				return result;
			}
		});
	}
	
	/**
	 * 使用JSON格式格式化参数或返回值。无法格式化时记录异常信息，被跟踪的调用照常进行。
	 */
	private static String toJson(Object value) {
		try {
			ObjectMapper om = new ObjectMapper();
			ByteArrayOutputStream bouts = new ByteArrayOutputStream();
			om.writeValue(bouts, value);
			bouts.close();
			// Decodes the bytes with the platform default charset.
			return bouts.toString();
		} catch (IOException e) {
			return e.toString();
		}
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.aop.support.StaticMethodMatcher#matches(java.lang.reflect.Method, java.lang.Class)
	 */
	@Override
	public boolean matches(Method method, Class<?> targetClass) {
		// The test is a substring match anywhere in the package name, so "org.x.com.alvetia.y"
		// matches as well as "com.alvetia.common".
		boolean match = targetClass.getPackage().getName().indexOf("com.tydic") != -1
				|| targetClass.getPackage().getName().indexOf("com.alvetia") != -1;
		// Logs every class name the pointcut is asked about, whether it matches or not.
		LOGGER.debug(targetClass.getName());
		return match;
	}

}

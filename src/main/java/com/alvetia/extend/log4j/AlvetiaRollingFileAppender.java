/*
 * Prefixes log4j file paths with the LOG_BASE system property before the standard rolling appender
 * opens them.
 */
package com.alvetia.extend.log4j;

import java.io.File;

import org.apache.log4j.RollingFileAppender;

/**
 * <p>AlvetiaRollingFileAppender 自定义RollingFileAppender， 将日志根路径与文件路径合并。</p>
 *
 * LOG_BASE系统属性请在启动时设置。<br/>
 * 如 LOG_BASE=/opt/log/app。<br/>
 * 修改前：日志文件名path/log/account/server.log<br/>
 * 修改后：日志文件名/opt/log/app/path/log/account/server.log<br/>
 * 样例：<br/>
 * log4j.appender.warn=com.alvetia.extend.log4j.AlvetiaRollingFileAppender<br/>
 * log4j.appender.warn.File=path/log/account/server.log<br/>
 *
 *
 */
public class AlvetiaRollingFileAppender extends RollingFileAppender {

	/**
	 * 若设置了LOG_BASE系统属性，则将其作为日志根路径合并到文件路径前
	 */
	@Override
	public void setFile(String file) {
		String logBase = System.getProperty("LOG_BASE");
		// The property is read on each setFile call. When it is unset the path goes through
		// unchanged, and when it is set the base is prepended even to an absolute path.
		if(logBase != null){
			file = logBase + File.separator + file;
		}
		super.setFile(file);
	}

}

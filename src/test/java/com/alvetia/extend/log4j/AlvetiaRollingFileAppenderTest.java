/*
 * Checks that AlvetiaRollingFileAppender resolves a relative File setting against the LOG_BASE
 * system property. log4j is configured from properties to send the app logger at INFO to the
 * appender with file log/app/server.log. The logged message must then appear in that path under a
 * temporary base directory.
 */
package com.alvetia.extend.log4j;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Test;

public class AlvetiaRollingFileAppenderTest {

	@Test
	public void relativeFileIsWrittenUnderLogBase() throws Exception {
		File base = Files.createTempDirectory("logbase").toFile();
		System.setProperty("LOG_BASE", base.getPath());
		Properties config = new Properties();
		config.setProperty("log4j.logger.app", "INFO, file");
		config.setProperty("log4j.appender.file", AlvetiaRollingFileAppender.class.getName());
		config.setProperty("log4j.appender.file.File", "log/app/server.log");
		config.setProperty("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
		config.setProperty("log4j.appender.file.layout.ConversionPattern", "%m%n");
		PropertyConfigurator.configure(config);

		Logger.getLogger("app").info("written");
		// Removing the appenders closes them, which flushes the file before it is read.
		Logger.getLogger("app").removeAllAppenders();
		assertEquals("written\n", new String(Files.readAllBytes(new File(base, "log/app/server.log").toPath()), "UTF-8"));
	}
}

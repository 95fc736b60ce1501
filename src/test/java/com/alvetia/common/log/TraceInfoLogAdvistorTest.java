/*
 * Checks the trace logging advisor by wrapping a small Echo target in Spring AOP proxies and
 * capturing the advisor's log4j output at DEBUG in a string. A regex pulls the trace id, depth,
 * arguments and result out of each logged line. The assertions show that nested calls share one id
 * with depths 2 and 1 and that separate calls get new ids. They also cover values that cannot be
 * written as JSON and a proxied ArrayList that logs nothing.
 */
package com.alvetia.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

public class TraceInfoLogAdvistorTest {

	public interface Echo {
		String echo(String text);

		Object same(Object value);
	}

	/**
	 * With inner null the target upper-cases the text; otherwise it forwards to inner and appends
	 * an exclamation mark. So advised(advised(null)).echo("abc") gives ABC from the inner proxy
	 * and ABC! from the outer one. same never forwards, so it yields one traced call.
	 */
	private static Echo advised(final Echo inner) {
		ProxyFactory factory = new ProxyFactory(new Echo() {
			public String echo(String text) {
				return inner == null ? text.toUpperCase() : inner.echo(text) + "!";
			}

			public Object same(Object value) {
				return value;
			}
		});
		factory.addInterface(Echo.class);
		factory.addAdvisor(new TraceInfoLogAdvistor());
		return (Echo) factory.getProxy();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void nestedCallsShareIdAndNextCallGetsNewOne() {
		StringWriter out = new StringWriter();
		Logger logger = Logger.getLogger(TraceInfoLogAdvistor.class);
		logger.setLevel(Level.DEBUG);
		// The %m%n layout writes only the message and a line break, so the regex sees the fields
		// with no log prefix.
		logger.addAppender(new WriterAppender(new PatternLayout("%m%n"), out));

		Echo echo = advised(advised(null));
		assertEquals("ABC!", echo.echo("abc"));
		echo.echo("xyz");
		// neither the argument nor the result can be written as JSON
		Object plain = new Object();
		assertSame(plain, echo.same(plain));
		// classes outside the advisor's packages are not traced
		ProxyFactory factory = new ProxyFactory(new ArrayList<String>());
		factory.addAdvisor(new TraceInfoLogAdvistor());
		((List<String>) factory.getProxy()).add("x");

		Matcher m = Pattern.compile("traceId=(TRANS_\\w+), traceDeep=(\\d+), .*arguments=(.*), result=(.*), beginTime=")
				.matcher(out.toString());
		List<String[]> lines = new ArrayList<String[]>();
		while (m.find()) {
			lines.add(new String[] {m.group(1), m.group(2), m.group(3), m.group(4)});
		}
		// Five lines: two for each of the two echo calls, one for same, and none for the ArrayList
		// proxy.
		assertEquals(5, lines.size());
		// the inner call ends and logs first
		assertEquals("2", lines.get(0)[1]);
		assertEquals("1", lines.get(1)[1]);
		assertEquals(lines.get(0)[0], lines.get(1)[0]);
		assertEquals("[\"abc\"]", lines.get(1)[2]);
		assertEquals("\"ABC!\"", lines.get(1)[3]);
		assertEquals(lines.get(2)[0], lines.get(3)[0]);
		assertNotEquals(lines.get(0)[0], lines.get(2)[0]);
		assertNotEquals(lines.get(2)[0], lines.get(4)[0]);
		// The fifth line belongs to same, and its arguments text names an exception instead of
		// holding JSON.
		assertTrue(lines.get(4)[2].contains("Exception"));
		// method is Method.toString, which includes modifiers, and an interface method shows as
		// public abstract.
		assertTrue(out.toString().contains("method=public abstract java.lang.String "));
	}
}

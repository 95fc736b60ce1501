/*
 * Reads three H2 settings once, when the class loads, from the "h2" resource bundle, using 5, 8
 * and 2000 for any key that is missing. Values are trimmed and then parsed, so a value that is not
 * a number makes class loading fail.
 */
package org.h2.ext;

import java.util.ResourceBundle;

public class DbConfig {
	public static final int MAX_CONNECTIONS;
	public static final int QUERY_CACHE_SIZE;
	public static final int ANALYZE_AUTO;

	static{
		ResourceBundle config = ResourceBundle.getBundle("h2");
		MAX_CONNECTIONS = config.containsKey("jdbc.setting.h2.max_connection")?  
				Integer.parseInt(config.getString("jdbc.setting.h2.max_connection").trim()): 5;
		QUERY_CACHE_SIZE = config.containsKey("jdbc.setting.h2.query_cache_size")? 
				Integer.parseInt(config.getString("jdbc.setting.h2.query_cache_size").trim()): 8;
		ANALYZE_AUTO = config.containsKey("jdbc.setting.h2.analyze_auto")?
				Integer.parseInt(config.getString("jdbc.setting.h2.analyze_auto").trim()) : 2000;
	}
}

/*
 * Reads settings from the profile resource bundle, which is loaded once when the class
 * initialises. A missing key gives null, and isNative is true only when the native key reads true,
 * ignoring case.
 */
package com.alvetia.common.utils;

import java.util.ResourceBundle;

/**
 * <p>Profile 环境配置，读取与DBUtil相同的profile资源</p>
 */
public class Profile {

	/** 本地模式配置项 */
	private static final String NATIVE_KEY = "native";

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("profile");

	/**
	 * 取得配置项，不存在时返回null
	 * 
	 * @param key  配置项
	 * @return
	 */
	public static String getProperty(String key) {
		return BUNDLE.containsKey(key) ? BUNDLE.getString(key) : null;
	}

	/**
	 * 是否本地模式（Dubbo注册中心使用内存中的NativeRegistry）
	 * 
	 * @return
	 */
	public static boolean isNative() {
		return Boolean.parseBoolean(getProperty(NATIVE_KEY));
	}
}

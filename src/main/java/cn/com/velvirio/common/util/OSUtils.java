/*
 * Classifies the running operating system by substring checks on the lower-cased os.name system
 * property.
 */
package cn.com.velvirio.common.util;

/**
 * 操作系统判断工具
 */
public class OSUtils {
	private static String osName() {
		return System.getProperty("os.name").toLowerCase();
	}

	/**
	 * 是否是Windows系统
	 */
	public static boolean isWindow() {
		return osName().contains("windows");
	}

	/**
	 * 是否是Linux系统
	 */
	public static boolean isLinux() {
		return osName().contains("linux");
	}
}

/*
 * Null-safe emptiness check; a whitespace-only string counts as not empty.
 */
package cn.com.velvirio.common.util;

/**
 * 字符串工具
 */
public class StringUtils {
	/**
	 * 字符串不为null且不为空串
	 * 
	 * @param value
	 */
	public static boolean notEmpty(String value) {
		return value != null && !value.isEmpty();
	}
}

package cn.com.velvirio.common.util;

/**
 * 校验工具<br>
 *
 */
public class CheckUtils {
	private static final String REGEX_BINARY_STR = "([01]{4})+";
	
	/**
	 * 判断字符串是否是二进制字符串<br>
	 * <ul>
	 * 	<li>二进制字符串是“0000 0000, 1001 0101”格式为一组的字符串的重复</li>
	 * </ul>
	 * @param value
	 */
	public static boolean isBinary(String value) {
		return matches(value, REGEX_BINARY_STR);
	}
	
	/**
	 * value是否匹配正则表达式
	 * @param value
	 * @param regex
	 */
	public static boolean matches(String value, String regex) {
		// The notEmpty check runs first. String.matches requires the whole value to match the
		// pattern, not just a substring.
		return StringUtils.notEmpty(value) && value.matches(regex);
	}
}

package cn.com.velvirio.common.util;

public class XssEncodeUtils {
	/**
	 * param must be non-null. eval(...) calls and quoted javascript: URLs are removed before the
	 * markup characters are escaped, and each replaceAll sees the previous output.
	 */
	public static String cleanXSS(String param) {
		param = param.replaceAll("eval\\((.*)\\)", "");
		param = param.replaceAll("[\\\"\\'][\\s]*javascript:(.*)[\\\"\\']", "\"\"");
		param = param.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		param = param.replaceAll("\\(", "&#40;").replaceAll("\\)", "&#41;");
		param = param.replaceAll("'", "&#39;");
		return param;
	}

	public static String encode(String param) {
		if (null == param) {
			return param;
		}

		int len = param.length();
		// Every input character produces exactly one output character, so the output is as long as
		// the input and 16 spare slots avoid resizing.
		StringBuilder sub = new StringBuilder(len + 16);
		char c = 0;
		for (int i = 0; i < len; i++) {
			c = param.charAt(i);
			switch (c) {
			case '>':
				// Uses full-width lookalike characters instead of entities, so the output contains
				// no markup characters and no '&'.
				sub.append('＞');
				break;
			case '<':
				sub.append('＜');
				break;
			case '\'':
				sub.append('‘');
				break;
			case '\"':
				sub.append('“');
				break;
			case '&':
				sub.append('＆');
				break;
			case '%':
				// Only the '%' itself is replaced. The two following characters are still copied
				// by the loop, so "%3C" becomes "＜3C".
				processUrlEncoder(sub, param, i);
				break;
			case '\\':
				sub.append('＼');
				break;
			case '#':
				sub.append('＃');
				break;
			default:
				sub.append(c);
			}
		}
		return sub.toString();
	}

	/**
	 * 处理url串的编码
	 *
	 * @param sub
	 * @param param
	 * @param index
	 */
	public static void processUrlEncoder(StringBuilder sub, String param, int index) {
		// Needs two characters after '%'. A trailing "%" or an unmatched code such as "%41" keeps
		// the '%' unchanged.
		if (param.length() > (index + 2)) {
			if (param.charAt(index + 1) == '3' && (param.charAt(index + 2) == 'c' || param.charAt(index + 2) == 'C')) {
				// <的URLEncoder 003c  不区分大小写
				sub.append('＜');
				return;
			} else if (param.charAt(index + 1) == '6' && param.charAt(index + 2) == '0') {
				// <的URLEncoder 60
				sub.append('＜');
				return;
			} else if (param.charAt(index + 1) == '3' && (param.charAt(index + 2) == 'e' || param.charAt(index + 2) == 'E')) {
				// >的URLEncoder 003e 不区分大小写
				sub.append('＞');
				return;
			} else if (param.charAt(index + 1) == '6' && param.charAt(index + 2) == '2') {
				// >的URLEncoder 62
				sub.append('＞');
				return;
			}
		}
		sub.append(param.charAt(index));
	}
}

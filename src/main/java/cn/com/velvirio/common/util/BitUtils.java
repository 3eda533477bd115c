/*
 * Converts between strings of binary digits and lowercase hexadecimal digits, four bits to one hex
 * digit; binary2Hex returns null unless CheckUtils.isBinary accepts the input as whole groups of
 * four 0/1 characters.
 */
package cn.com.velvirio.common.util;

/**
 * 二进制转换工具;<br>
 *
 */
public class BitUtils {
	/**
	 * 二进制字符串转16进制字符串;<br>
	 * @param binaryStr 二进制字符串
	 * @return {@link String} 16进制字符串
	 */
	public static String binary2Hex(String binaryStr) {
		if (!CheckUtils.isBinary(binaryStr))
			return null;
		
		// 四位为一组处理
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < binaryStr.length(); i += 4) {
			int temp = 0;
			for (int j = 0; j < 4; j++) {
				// Weights the four bits 8, 4, 2, 1; for "1010", 1<<3 + 0 + 1<<1 + 0 = 10, which
				// toHexString gives as "a".
				temp += Integer.parseInt(binaryStr.substring(i + j, i + j + 1)) << (4 - j - 1);
			}
			// 四位二进制数转十进制后再转换位十六进制
			builder.append(Integer.toHexString(temp));
		}
		return builder.toString();
	}
	
	/**
	 * 十六进制转二进制字符串;<br>
	 * @param hexStr 十六进制字符串
	 * @return {@link String } 二进制字符串
	 */
	public static String hex2Binary(String hexStr) {
		if (hexStr == null)
			return null;
		String bstr = "";
		int num = -1;
		for (int i = 0; i < hexStr.length(); i++) {
			num = Integer.parseInt(hexStr.substring(i, i + 1), 16);
			// Left-pads to four bits; 5 gives "000101", and the last four characters are "0101".
			String temp = "000" + Integer.toBinaryString(num);
			bstr += temp.substring(temp.length() - 4);
		}
		return bstr;
	}
	
	public static void main(String[] args) {
		String binaryStr = "00111111100000000001000000000000";
		System.out.println(binary2Hex(binaryStr));
		System.out.println(hex2Binary("FFFF0000"));
	}
}

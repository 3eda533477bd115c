/*
 * Checks BitUtils conversions between binary and hexadecimal strings, the output its main method
 * prints, and that malformed input gives null.
 */
package cn.com.velvirio.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class BitUtilsTest {

	@Test
	public void convertsBinaryAndHex() {
		// Hex output is lower case even though hex input such as "F0" may be upper case.
		assertEquals("a", BitUtils.binary2Hex("1010"));
		assertEquals("11110000", BitUtils.hex2Binary("F0"));
		assertTrue(CheckUtils.isBinary("00001111"));

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			BitUtils.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// Carriage returns are stripped so the expected text holds on systems with either line
		// ending.
		assertEquals("3f801000\n11111111111111110000000000000000\n", printed.toString().replace("\r", ""));
	}

	@Test
	public void nonBinaryInputGivesNull() {
		assertFalse(CheckUtils.isBinary("10101"));
		// Separators, other digits and the empty string all give null instead of an exception.
		assertNull(BitUtils.binary2Hex("0|01"));
		assertNull(BitUtils.binary2Hex("1021"));
		assertNull(BitUtils.binary2Hex(""));
		assertNull(BitUtils.hex2Binary(null));
	}
}

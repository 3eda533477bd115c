/*
 * Tests check that cleanXSS turns markup, quotes and parentheses into HTML entities, and that
 * encode maps special characters, including a '%' before hex digits, to full-width forms while
 * passing null through.
 */
package cn.com.velvirio.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class XssEncodeUtilsTest {

	@Test
	public void cleanXssEscapesMarkup() {
		assertEquals("&lt;a href=&#39;x&#39;&gt;&#40;y&#41;&lt;/a&gt;", XssEncodeUtils.cleanXSS("<a href='x'>(y)</a>"));
	}

	@Test
	public void encodeMapsToFullWidth() {
		assertEquals("＜＞‘“＆＼＃ok", XssEncodeUtils.encode("<>'\"&\\#ok"));
		// Only the '%' is replaced; the two characters after it stay.
		assertEquals("＜3C＞3e＜60＞62%41%", XssEncodeUtils.encode("%3C%3e%60%62%41%"));
		assertNull(XssEncodeUtils.encode(null));
	}
}

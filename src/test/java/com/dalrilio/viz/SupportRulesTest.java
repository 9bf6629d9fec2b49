/*
 * Plain JUnit checks of Utility's colour conversions between "#" strings and ARGB ints, and of
 * StringUtil's quoted, comma-separated lists in both directions.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

import org.junit.Test;

/**
 * The rules the engine's support classes rest on: colours and quoted lists. Plain JUnit: no
 * Android runtime is needed.
 */
public class SupportRulesTest {

	@Test
	public void coloursAreRgbWithAlphaLast() {
		assertEquals(0xff000000, Utility.getColorHexValue(RFConstants.BLACK));
		assertEquals(0xffffffff, Utility.getColorHexValue(RFConstants.WHITE));
		// In the eight-digit form the last pair is alpha and moves to the top byte: "#11223380"
		// gives 0x80112233.
		assertEquals(0x80112233, Utility.getColorHexValue("#11223380"));
		// In the three-digit form each digit is doubled and alpha is full: "#abc" gives
		// 0xffaabbcc.
		assertEquals(0xffaabbcc, Utility.getColorHexValue("#abc"));
		// Writes the value back in RRGGBBAA order with no '#', so adding '#' and parsing again
		// gives the same int.
		assertEquals("11223380", Utility.toColorHexValue(0x80112233));
		assertEquals(0x80112233, Utility.getColorHexValue("#" + Utility.toColorHexValue(0x80112233)));
	}

	@Test
	public void quotedStringsRoundTrip() {
		// Commas split the items and the spaces after them are dropped. A quoted item or a
		// backslash keeps a comma inside an item, and a pair of quotes gives an empty item.
		assertArrayEquals(new String[] { "Red", "b,c", "d,e", "" },
				StringUtil.quotedStringToArray("Red, \"b,c\", d\\,e, \"\"", '\\', '"'));
		String[] items = { "plain", "with, comma", "say \"hi\"", "back\\slash", " padded ", "" };
		String joined = StringUtil.arrayToQuotedString(items, StringUtil.ESCAPE_CHARS, '\\', '"');
		// Joining with ESCAPE_CHARS must keep commas, quotes, backslashes, padding spaces and
		// empty items, so parsing the result gives back the same array.
		assertArrayEquals(items, StringUtil.quotedStringToArray(joined, '\\', '"'));
		assertEquals("", StringUtil.arrayToQuotedString(null, StringUtil.ESCAPE_CHARS, '\\', '"'));
		assertEquals(0, StringUtil.quotedStringToArray("", '\\', '"').length);
		assertNull(StringUtil.quotedStringToArray(null, '\\', '"'));
		// The header and trailer match without regard to letter case or the surrounding
		// whitespace.
		assertTrue(StringUtil.hasSoftHeaderAndTrailer("<html><body>", "</html></body>", " <HTML><body>x</html></body>\n"));
	}
}

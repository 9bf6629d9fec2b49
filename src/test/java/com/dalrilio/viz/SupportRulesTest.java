package com.dalrilio.viz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.dalrilio.viz.cache.TextCache;
import com.dalrilio.viz.network.WebServiceHelper;
import com.dalrilio.viz.util.JSONConvert;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.xpath.XPath;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules the engine's support classes rest on: JSON to XML, XPath reads, URL conditioning, the
 * text cache's clear rule, colours and quoted lists. Plain JUnit: no Android runtime is needed.
 */
public class SupportRulesTest {

	@Test
	public void jsonArraysBecomeItemElements() throws Exception {
		assertEquals("<a><item>1</item><item>2</item></a>",
				JSONConvert.toString(new JSONObject("{\"a\":[1,2]}"), null, "item"));
		assertEquals("<item><item>1</item></item><item/>",
				JSONConvert.toString(new JSONArray("[[1],null]"), null, "item"));
	}

	@Test
	public void jsonNestsObjectsAndEscapesWhatXmlCannotHold() throws Exception {
		assertEquals("<o><k>&lt;b&gt; &amp; &quot;q&quot;</k></o>",
				JSONConvert.toString(new JSONObject("{\"o\":{\"k\":\"<b> & \\\"q\\\"\"}}"), null, "item"));
		assertEquals("<_1st_key>x</_1st_key>",
				JSONConvert.toString(new JSONObject("{\"1st key\":\"x\"}"), null, "item"));
	}

	@Test
	public void jsonReadsBackThroughXPath() throws Exception {
		String xml = JSONConvert.toString(new JSONObject("{\"list\":[{\"n\":\"a\"},{\"n\":\"b\"}]}"), null, "item");
		long doc = XPath.parseDocument("<root>" + xml + "</root>");
		assertEquals(2, XPath.xpathCount(doc, "/root/list/item"));
		assertEquals("b", XPath.xpathElement(doc, "/root/list/item", 1, "n"));
		assertEquals("a", XPath.xpathStraightElement(doc, "/root/list/item/n", 0));
		assertArrayEquals(new Object[] { "a", "b" }, XPath.xpathVector(doc, "/root/list/item/n"));
		assertEquals("a", XPath.xpathScalar(doc, "/root/list/item/n"));
		XPath.disposeDocument(doc);
		assertNull(XPath.xpathScalar(doc, "/root"));
	}

	@Test
	public void xpathOnMissingDocumentOrPathIsEmpty() throws Exception {
		assertNull(XPath.xpathScalar(0, "/root"));
		assertNull(XPath.xpathElement(0, "/root/x", 0, "y"));
		assertNull(XPath.xpathStraightElement(0, "/root/x", 0));
		assertEquals(0, XPath.xpathVector(0, "/root/x").length);
		assertEquals(0, XPath.xpathCount(0, "/root/x"));
		XPath.disposeDocument(0);

		long doc = XPath.parseDocument("<root><x>1</x></root>");
		assertEquals("", XPath.xpathScalar(doc, "/root/none"));
		assertNull(XPath.xpathElement(doc, "/root/x", 1, "."));
		assertNull(XPath.xpathStraightElement(doc, "/root/none", 0));
		assertEquals(0, XPath.xpathVector(doc, "/root/none").length);
		assertEquals(0, XPath.xpathCount(doc, "/root/none"));
		XPath.disposeDocument(doc);
	}

	@Test
	public void conditionedUrlReencodesQueryValues() throws Exception {
		assertEquals("a?x=1+2&y=3", new WebServiceHelper("a?x=1 2&y=3").getConditionedURL());
		assertEquals("http://h/p?q=a%26b&n=2", new WebServiceHelper("http://h/p?q=a%26b&n=2").getConditionedURL());
		assertEquals("http://h/p", new WebServiceHelper("http://h/p").getConditionedURL());
	}

	@Test
	public void clearCacheZeroZeroDeletesAllAndLimitsKeepNewest() throws Exception {
		final File dir = Files.createTempDirectory("cache").toFile();
		ContextWrapper context = new ContextWrapper(null) {
			@Override
			public File getCacheDir() {
				return dir;
			}
		};
		TextCache cache = new TextCache(context);
		cache.addText("http://h/a", "aaaa");
		cache.addText("http://h/b", "bbbb");
		assertEquals("aaaa", cache.getXmlText("http://h/a"));
		assertEquals("bbbb", read(cache.getInputSource("http://h/b")));

		new File(dir, "textcache").listFiles()[0].setLastModified(System.currentTimeMillis() - 60000);
		cache.clearCache(context, 1, 10, 4);	// room for one file: the newer stays
		assertEquals(1, new File(dir, "textcache").listFiles().length);

		cache.clearCache(context, 0, 0, 5242880);
		assertEquals(0, new File(dir, "textcache").listFiles().length);
		assertNull(cache.getXmlText("http://h/a"));
		assertNull(cache.getInputSource("http://h/b"));
	}

	@Test
	public void coloursAreRgbWithAlphaLast() {
		assertEquals(0xff000000, Utility.getColorHexValue(RFConstants.BLACK));
		assertEquals(0xffffffff, Utility.getColorHexValue(RFConstants.WHITE));
		assertEquals(0x80112233, Utility.getColorHexValue("#11223380"));
		assertEquals(0xffaabbcc, Utility.getColorHexValue("#abc"));
		assertEquals("11223380", Utility.toColorHexValue(0x80112233));
		assertEquals(0x80112233, Utility.getColorHexValue("#" + Utility.toColorHexValue(0x80112233)));
	}

	@Test
	public void quotedStringsRoundTrip() {
		assertArrayEquals(new String[] { "Red", "b,c", "d,e", "" },
				StringUtil.quotedStringToArray("Red, \"b,c\", d\\,e, \"\"", '\\', '"'));
		String[] items = { "plain", "with, comma", "say \"hi\"", "back\\slash", " padded ", "" };
		String joined = StringUtil.arrayToQuotedString(items, StringUtil.ESCAPE_CHARS, '\\', '"');
		assertArrayEquals(items, StringUtil.quotedStringToArray(joined, '\\', '"'));
		assertEquals("", StringUtil.arrayToQuotedString(null, StringUtil.ESCAPE_CHARS, '\\', '"'));
		assertEquals(0, StringUtil.quotedStringToArray("", '\\', '"').length);
		assertNull(StringUtil.quotedStringToArray(null, '\\', '"'));
		assertTrue(StringUtil.hasSoftHeaderAndTrailer("<html><body>", "</html></body>", " <HTML><body>x</html></body>\n"));
	}

	private static String read(org.xml.sax.InputSource src) throws Exception {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = src.getCharacterStream().read()) != -1) {
			sb.append((char) c);
		}
		return sb.toString();
	}
}

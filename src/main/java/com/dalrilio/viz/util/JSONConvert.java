package com.dalrilio.viz.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns JSON into XML text for the XPath engine, in the manner of org.json's XML.toString, except
 * that every array element becomes its own item element: {"a":[1,[2]]} gives
 * {@code <a><item>1</item><item><item>2</item></item></a>}.
 */
public class JSONConvert {

	/**
	 * Object keys become elements (names XML cannot hold are made valid), array elements become
	 * arrayItemTag elements, values are escaped and null is an empty element. tagName wraps the
	 * whole result when it is not null.
	 */
	public static String toString(Object json, String tagName, String arrayItemTag) throws JSONException {
		StringBuilder sb = new StringBuilder();
		append(sb, json, tagName, arrayItemTag);
		return sb.toString();
	}

	private static void append(StringBuilder sb, Object value, String tagName, String itemTag) throws JSONException {
		// The name is cleaned here so the close tag matches the open tag, e.g. key "1st" gives
		// <_1st>...</_1st>.
		String name = tagName == null ? null : xmlName(tagName);
		// A missing value or JSONObject.NULL gives an empty element, and gives nothing when there
		// is no name.
		if (value == null || value == JSONObject.NULL) {
			if (name != null) {
				sb.append('<').append(name).append("/>");
			}
			return;
		}
		if (name != null) {
			sb.append('<').append(name).append('>');
		}
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			Iterator<?> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next().toString();
				// opt passes JSONObject.NULL through, and the branch above turns it into an empty
				// element. Keys follow the object's iteration order.
				append(sb, obj.opt(key), key, itemTag);
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				// Each element is wrapped in itemTag, so nested arrays give nested item elements,
				// as in the class example.
				append(sb, array.opt(i), itemTag, itemTag);
			}
		} else {
			escape(sb, value.toString());
		}
		if (name != null) {
			sb.append("</").append(name).append('>');
		}
	}

	/** Replaces characters not allowed in an XML name by '_', and prefixes '_' to a bad start. */
	static String xmlName(String key) {
		StringBuilder sb = new StringBuilder(key.length() + 1);
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			// ':' is replaced as well, so a key never yields a namespace prefix.
			boolean fOk = Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
			sb.append(fOk ? c : '_');
		}
		// An empty key gives "_". A leading digit, '-' or '.' gets '_' in front, e.g. "2x" becomes
		// "_2x".
		if (sb.length() == 0 || !(Character.isLetter(sb.charAt(0)) || sb.charAt(0) == '_')) {
			sb.insert(0, '_');
		}
		return sb.toString();
	}

	private static void escape(StringBuilder sb, String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
	}
}

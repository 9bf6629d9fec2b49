package com.dalrilio.viz.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Static string helpers, including the quoted comma-separated lists used by selector items.
 */
public class StringUtil {
	/** Characters escaped inside a quoted item, besides the escape and quote characters given. */
	public static final String	ESCAPE_CHARS	= "\\\"";

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** True for values such as "50%". */
	public static boolean isPercentage(String s) {
		// The length over 1 keeps a lone "%" from counting.
		return s != null && s.trim().length() > 1 && s.trim().endsWith("%");
	}

	/**
	 * True when s, ignoring surrounding whitespace and case, starts with header and ends with
	 * trailer.
	 */
	public static boolean hasSoftHeaderAndTrailer(String header, String trailer, String s) {
		if (s == null) {
			return false;
		}
		String t = s.trim().toLowerCase();
		// The length check stops one character from serving as both header and trailer, e.g. "("
		// with header "(" and trailer ")".
		return t.length() >= header.length() + trailer.length() && t.startsWith(header.toLowerCase())
				&& t.endsWith(trailer.toLowerCase());
	}

	public static boolean inStringArray(String s, String[] array) {
		if (s == null || array == null) {
			return false;
		}
		for (String item : array) {
			if (s.equals(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits a comma-separated list. An item may be wrapped in quote; esc makes the next character
	 * literal. Whitespace outside quotes around an item is dropped. For example
	 * {@code a, "b,c", d\,e} gives [a, b,c, d,e]. null gives null and "" an empty array.
	 */
	public static String[] quotedStringToArray(String s, char esc, char quote) {
		if (s == null) {
			return null;
		}
		List<String> items = new ArrayList<String>();
		if (s.trim().length() == 0) {
			return new String[0];
		}
		StringBuilder item = new StringBuilder();
		boolean inQuote = false;
		int keep = 0;	// length of item that trailing whitespace trimming must not cut
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// An escape as the last character has nothing to escape, so it is kept as an ordinary
			// character.
			if (c == esc && i + 1 < s.length()) {
				item.append(s.charAt(++i));
				keep = item.length();
			} else if (c == quote) {
				inQuote = !inQuote;
				// Setting keep at each quote preserves whitespace inside quotes: " b " in quotes
				// stays " b ", and an empty quoted pair gives "".
				keep = item.length();
			} else if (c == ',' && !inQuote) {
				// Empty items are kept, so "a,,b" gives three items and a trailing comma adds an
				// empty last item.
				items.add(item.substring(0, Math.max(keep, trimmedLength(item))));
				item.setLength(0);
				keep = 0;
			} else if (inQuote || !Character.isWhitespace(c) || item.length() > 0) {
				item.append(c);
				if (inQuote) {
					keep = item.length();
				}
			}
		}
		items.add(item.substring(0, Math.max(keep, trimmedLength(item))));
		return items.toArray(new String[items.size()]);
	}

	private static int trimmedLength(StringBuilder sb) {
		int len = sb.length();
		while (len > 0 && Character.isWhitespace(sb.charAt(len - 1))) {
			len--;
		}
		return len;
	}

	/**
	 * Joins items with "," after wrapping each in quote and escaping, with esc, every character in
	 * escapeChars as well as esc and quote themselves. quotedStringToArray reads it back. null
	 * gives "".
	 */
	public static String arrayToQuotedString(String[] array, String escapeChars, char esc, char quote) {
		StringBuilder sb = new StringBuilder();
		if (array == null) {
			return "";
		}
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(quote);
			// A null item is written as "" and reads back as an empty string, not null.
			String item = array[i] == null ? "" : array[i];
			for (int j = 0; j < item.length(); j++) {
				char c = item.charAt(j);
				// esc and quote are always escaped, so quotedStringToArray can tell them from the
				// wrapping quotes.
				if (c == esc || c == quote || escapeChars.indexOf(c) >= 0) {
					sb.append(esc);
				}
				sb.append(c);
			}
			sb.append(quote);
		}
		return sb.toString();
	}
}

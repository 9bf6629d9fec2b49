package com.dalrilio.viz.util;

import android.util.Log;

import com.dalrilio.viz.RFConstants;

/**
 * Small static helpers for markup values: booleans, numbers, colours and resource names.
 */
public class Utility {
	public static void LogException(String tag, Throwable ex) {
		// String.valueOf gives "null" for a null throwable instead of throwing.
		Log.e(tag, String.valueOf(ex), ex);
	}

	/**
	 * "YES", "TRUE", "1" and "ON" (any case) are true; anything else, null included, is false.
	 */
	public static boolean getBoolean(String value) {
		if (value == null) {
			return false;
		}
		// Surrounding whitespace is ignored, so " yes " is true.
		String v = value.trim();
		return v.equalsIgnoreCase("YES") || v.equalsIgnoreCase("TRUE") || v.equals("1") || v.equalsIgnoreCase("ON");
	}

	public static String toYesNo(boolean value) {
		return value ? "YES" : "NO";
	}

	public static boolean isFileResource(String name) {
		return name != null && name.startsWith(RFConstants.FILE_PREFIX);
	}

	public static boolean isDocsResource(String name) {
		return name != null && name.startsWith(RFConstants.DOC_PREFIX);
	}

	public static boolean isCacheResource(String name) {
		return name != null && name.startsWith(RFConstants.CACHE_PREFIX);
	}

	public static boolean isDeviceResource(String name) {
		return name != null && name.startsWith(RFConstants.DEVICE_PREFIX);
	}

	/** The name without its "device://" prefix; other names are returned unchanged. */
	public static String getDeviceResourceName(String name) {
		return isDeviceResource(name) ? name.substring(RFConstants.DEVICE_PREFIX.length()) : name;
	}

	/**
	 * Reads a size such as "12", " 12.5 " or "12px" (font specs carry a "px" unit). A trailing "%"
	 * is dropped too. Throws NumberFormatException for anything else.
	 */
	public static float parseFloat(String value) {
		String v = value.trim();
		// Only one unit is removed, so "12px%" throws. A null value throws NullPointerException.
		if (v.toLowerCase().endsWith("px")) {
			v = v.substring(0, v.length() - 2).trim();
		} else if (v.endsWith("%")) {
			v = v.substring(0, v.length() - 1).trim();
		}
		return Float.parseFloat(v);
	}

	/** "50%" gives 50; a fraction is truncated. */
	public static int getPercentageValue(String value) {
		// "33.9%" gives 33. The cast truncates toward zero, so "-0.5" gives 0.
		return (int) parseFloat(value);
	}

	/**
	 * Reads a markup colour, "#RRGGBB", "#RRGGBBAA" (alpha last) or "#RGB", the '#' optional, into
	 * an Android ARGB int. Anything unreadable gives opaque black.
	 */
	public static int getColorHexValue(String value) {
		try {
			String hex = value.trim();
			if (hex.startsWith("#")) {
				hex = hex.substring(1);
			}
			if (hex.length() == 3) {
				// #RGB doubles each digit: "f0a" becomes "ff00aa".
				hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
			}
			if (hex.length() == 6) {
				// Full alpha is added: "ff8800" gives 0xffff8800.
				return 0xff000000 | Integer.parseInt(hex, 16);
			}
			if (hex.length() == 8) {
				// Eight hex digits can exceed the int range of parseInt, so they are parsed as a
				// long.
				long rgba = Long.parseLong(hex, 16);
				// The last byte, alpha, moves to the top: "ff880080" gives 0x80ff8800.
				return (int) ((rgba >>> 8) | ((rgba & 0xff) << 24));
			}
		} catch (Exception ex) {
		}
		// A null value, non-hex digits and any other length all end here, in the log line and
		// opaque black.
		Log.e("Utility", "bad colour " + value);
		return 0xff000000;
	}

	/**
	 * The inverse of getColorHexValue: an ARGB int as "RRGGBBAA", without the '#' (callers add it).
	 */
	public static String toColorHexValue(int argb) {
		// 0x80ff8800 gives "ff880080". %06x keeps leading zeros, so each colour is always eight
		// digits.
		return String.format("%06x%02x", argb & 0xffffff, (argb >>> 24) & 0xff);
	}

	/**
	 * The URL up to and including its last '/'. A URL with no path ("http://host") gets a '/'
	 * added; a name with no '/' gives "".
	 */
	public static String getRootPath(String url) {
		int ichScheme = url.indexOf("://");
		int ichSlash = url.lastIndexOf('/');
		if (ichScheme >= 0 && ichSlash < ichScheme + 3) {
			return url + "/";
		}
		// With no '/', lastIndexOf gives -1 and the result is "".
		return url.substring(0, ichSlash + 1);
	}
}

package com.dalrilio.viz.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

import org.xml.sax.InputSource;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.util.FileUtility;

/**
 * Downloaded text (markup and data) kept by URL, one file per URL under
 * getCacheDir()/textcache/, named by a hash of the URL.
 */
public class TextCache {
	private static final String	TAG	= "TextCache";
	private final File			mDir;

	public TextCache(Context context) {
		mDir = new File(context.getCacheDir(), "textcache");
	}

	/** The cached text for url, or null when there is none or caching is not allowed. */
	public synchronized String getXmlText(String url) {
		// Synchronized with addText and clearCache, so within one instance a read never overlaps a
		// write or a deletion.
		File file = new File(mDir, fileNameFor(url));
		// When caching is off, nothing is read, not even a file written earlier.
		if (!LoadView.getAllowCaching() || !file.exists()) {
			return null;
		}
		try {
			InputStream is = new FileInputStream(file);
			try {
				return FileUtility.readToString(is);
			} finally {
				is.close();
			}
		} catch (IOException ex) {
			Log.e(TAG, "cannot read cached " + url, ex);
			return null;
		}
	}

	/** Stores text for url, replacing any earlier copy; null text is ignored, as is all text when caching is not allowed. */
	public synchronized void addText(String url, String text) {
		if (text == null || !LoadView.getAllowCaching()) {
			return;
		}
		mDir.mkdirs();
		try {
			OutputStream os = new FileOutputStream(new File(mDir, fileNameFor(url)));
			try {
				// Written as UTF-8, the encoding getInputSource declares.
				os.write(text.getBytes("UTF-8"));
			} finally {
				os.close();
			}
		} catch (IOException ex) {
			Log.e(TAG, "cannot cache " + url, ex);
		}
	}

	/** The cached text for url as a utf-8 InputSource, or null when there is none. */
	public InputSource getInputSource(String url) {
		String text = getXmlText(url);
		if (text == null) {
			return null;
		}
		InputSource src = new InputSource(new StringReader(text));
		src.setEncoding("utf-8");
		return src;
	}

	/**
	 * Rule: going from newest to oldest, a cached file is kept only while it is younger than
	 * keepDays days, among the first keepFiles, and the kept files total at most maxBytes; every
	 * other file is deleted, so (0, 0, n) deletes them all.
	 */
	public synchronized void clearCache(Context context, int keepDays, int keepFiles, int maxBytes) {
		File[] files = mDir.listFiles();
		// listFiles returns null when the directory does not exist yet, so there is nothing to
		// clear.
		if (files == null) {
			return;
		}
		// Sorted newest first, so the limits keep the most recent files.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		// For keepDays 7, the cutoff is 604,800,000 ms before now. The long literal keeps the
		// product from overflowing int.
		long oldest = System.currentTimeMillis() - keepDays * 86400000L;
		long total = 0;
		int kept = 0;
		for (File file : files) {
			// A file that would push the total over maxBytes is deleted, but a smaller, older file
			// after it may still be kept.
			if (kept < keepFiles && file.lastModified() > oldest && total + file.length() <= maxBytes) {
				kept++;
				total += file.length();
			} else {
				file.delete();
			}
		}
	}

	/** A file name for url: the hex SHA-1 of the URL. */
	static String fileNameFor(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
			// %040x pads with leading zeros, so every name is 40 hex digits even when the digest
			// begins with zero bytes.
			return String.format("%040x", new BigInteger(1, digest));
		} catch (Exception ex) {
			return Integer.toHexString(url.hashCode());	// SHA-1 is always present
		}
	}
}

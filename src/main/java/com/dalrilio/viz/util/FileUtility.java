package com.dalrilio.viz.util;

import android.app.Activity;

import com.dalrilio.viz.RFConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers for markup file locations, zip archives and reading streams to text.
 * <p>
 * A location is "docs://rel/path" (the app's files dir), "cache://rel/path" (the app's cache dir)
 * or "file:///abs/path"; anything else is taken as a plain path. getFilePath gives the directory
 * the file lives in, ending in '/', and getFileName the last path segment, so their concatenation
 * is the full path. Both URL-decode ("%20" becomes a space).
 */
public class FileUtility {

	public static String getFilePath(String location, Activity activity) {
		String base;
		String rest;
		if (Utility.isDocsResource(location)) {
			base = activity.getFilesDir().getAbsolutePath() + "/";
			rest = location.substring(RFConstants.DOC_PREFIX.length());
		} else if (Utility.isCacheResource(location)) {
			base = activity.getCacheDir().getAbsolutePath() + "/";
			rest = location.substring(RFConstants.CACHE_PREFIX.length());
		} else {
			base = "";
			rest = Utility.isFileResource(location) ? location.substring(RFConstants.FILE_PREFIX.length()) : location;
		}
		// The split is made on the raw text before decoding, so an encoded "%2F" in a name stays
		// in the name. A location with no '/' gives only the base.
		return base + decode(rest.substring(0, rest.lastIndexOf('/') + 1));
	}

	public static String getFileName(String location) {
		// With no '/', lastIndexOf gives -1 and the whole location is the name.
		return decode(location.substring(location.lastIndexOf('/') + 1));
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return s;	// UTF-8 is always supported
		} catch (IllegalArgumentException ex) {
			return s;	// a stray '%' is kept as written
		}
	}

	/**
	 * Extracts every entry of zipFile under destDir, creating directories as needed. Returns false,
	 * without writing it, when an entry would land outside destDir.
	 */
	public static boolean unzip(String zipFile, String destDir) throws IOException {
		File dest = new File(destDir);
		dest.mkdirs();
		// Canonical paths resolve ".." segments before the check. The trailing separator stops
		// "/data/out2" from passing as inside "/data/out".
		String destPath = dest.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(dest, entry.getName());
				// Entries already extracted stay on disk when a later one is refused. The finally
				// block still closes the stream.
				if (!out.getCanonicalPath().startsWith(destPath)) {
					return false;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// An archive may hold no directory entries, so each file's parent directory is
				// created here.
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					int n;
					// For a ZipInputStream, read returns -1 at the end of the current entry, not
					// at the end of the archive.
					while ((n = zis.read(buffer)) != -1) {
						os.write(buffer, 0, n);
					}
				} finally {
					os.close();
				}
			}
		} finally {
			zis.close();
		}
		return true;
	}

	/** Reads at most len bytes (fewer if the stream ends first) as UTF-8 text. */
	public static String readToFixedSizeString(InputStream is, int len) throws IOException {
		// len counts bytes, not characters, and len 0 gives "".
		byte[] bytes = new byte[len];
		int total = 0;
		int n;
		// read may return fewer bytes than asked, so the loop runs until len bytes are read or the
		// stream ends.
		while (total < len && (n = is.read(bytes, total, len - total)) != -1) {
			total += n;
		}
		return new String(bytes, 0, total, "UTF-8");
	}

	/** Reads the stream to its end as UTF-8 text. */
	public static String readToString(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			bos.write(buffer, 0, n);
		}
		return bos.toString("UTF-8");
	}
}

package com.dalrilio.viz.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import com.dalrilio.viz.widgets.CGSize;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * Downloaded images kept by URL, one file per URL under getCacheDir()/bitmapcache/, named by a
 * hash of the URL. The files are written through addStream while an image downloads.
 */
public class BitmapCache {
	private final File	mDir;

	public BitmapCache(Context context) {
		mDir = new File(context.getCacheDir(), "bitmapcache");
	}

	/**
	 * The bitmap cached for url, or null when none is cached (or the file does not decode). When
	 * outSize is not null it receives the bitmap's size in virtual units.
	 */
	public Bitmap getBitmap(Activity activity, RFWidget widget, String url, CGSize outSize) {
		// Names files the same way as the text cache, but in its own directory.
		File file = new File(mDir, TextCache.fileNameFor(url));
		if (!file.exists()) {
			return null;
		}
		Bitmap bitmap;
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				bitmap = widget.decodeStream(in, 0, outSize);
			} finally {
				// The stream is closed in finally, even when decoding throws.
				in.close();
			}
		} catch (IOException ex) {
			// An unreadable file counts as not cached.
			return null;
		}
		return bitmap;
	}

	/** A new stream onto the cache file for url, replacing any earlier copy. */
	public FileOutputStream addStream(String url) throws FileNotFoundException {
		// Called on every add; mkdirs does nothing when the directory already exists.
		mDir.mkdirs();
		return new FileOutputStream(new File(mDir, TextCache.fileNameFor(url)));
	}
}

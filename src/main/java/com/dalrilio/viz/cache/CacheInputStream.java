package com.dalrilio.viz.cache;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from a source stream and copies every byte read into a cache file.
 */
public class CacheInputStream extends InputStream {
	private final InputStream		mSrc;
	private final FileOutputStream	mTeeTo;

	public CacheInputStream(InputStream src, FileOutputStream teeTo) {
		mSrc = src;
		mTeeTo = teeTo;
	}

	@Override
	public int read() throws IOException {
		int b = mSrc.read();
		// The end-of-stream value -1 is not written to the file.
		if (b != -1) {
			mTeeTo.write(b);
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int n = mSrc.read(buffer, offset, length);
		// Only the bytes actually read are copied, so a read returning 0 or -1 writes nothing.
		if (n > 0) {
			mTeeTo.write(buffer, offset, n);
		}
		return n;
	}

	@Override
	public int available() throws IOException {
		return mSrc.available();
	}

	/**
	 * Copies whatever the reader left unread into the cache file, so it holds the whole download,
	 * then closes both streams.
	 */
	@Override
	public void close() throws IOException {
		try {
			// Draining through read sends the unread rest into the file. A reader that stops early
			// still leaves a complete copy.
			byte[] buffer = new byte[8192];
			while (read(buffer, 0, buffer.length) != -1) {
			}
		} finally {
			// The nested finally closes the cache file even when closing the source throws.
			try {
				mSrc.close();
			} finally {
				mTeeTo.close();
			}
		}
	}
}

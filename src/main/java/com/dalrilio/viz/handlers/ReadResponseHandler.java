package com.dalrilio.viz.handlers;

import android.os.Handler;
import android.os.Message;

import com.dalrilio.viz.util.FileUtility;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * This class defines a basic handler for responses from the remote server.
 */
public class ReadResponseHandler extends Handler {
	protected final String TAG = "ReadResponseHandler";

	public ReadResponseHandler() {
	}
	
	/**
	 * What 0 carries the connection of a finished request, whose response is read and discarded.
	 * What 1 carries the exception of a failed request, which is ignored.
	 */
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			HttpURLConnection req = (HttpURLConnection)msg.obj;
			try {
				// assume the request was successful
				InputStream is = new BufferedInputStream(req.getInputStream());
				// The body is drained only so the request completes; the text read is dropped, and
				// any failure while reading is swallowed.
				FileUtility.readToString(is);
			}
			catch (Exception ex) {
			}
		}
		else if (msg.what == 1) {
			// The exception is taken from the message but nothing is done with it.
			Exception ex = (Exception)msg.obj;
		}
	}
}

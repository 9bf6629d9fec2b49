package com.dalrilio.viz;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Runs a handler's handleMessage on a shared background thread, so network responses are read off
 * the UI thread. The wrapped handlers post UI work themselves through runOnUiThread.
 */
public class BackgroundHandler extends Handler {
	private static HandlerThread	sThread;
	private final Handler			mWrapped;

	public BackgroundHandler(Handler wrapped) {
		// All instances share one thread, so messages from every wrapped handler are handled one
		// at a time, in arrival order.
		super(looperThread().getLooper());
		mWrapped = wrapped;
	}

	@Override
	public void handleMessage(Message msg) {
		mWrapped.handleMessage(msg);
	}

	/**
	 * Synchronized so two first calls cannot start two threads.
	 */
	private static synchronized HandlerThread looperThread() {
		if (sThread == null) {
			sThread = new HandlerThread("BackgroundHandler");
			sThread.start();
		}
		return sThread;
	}
}

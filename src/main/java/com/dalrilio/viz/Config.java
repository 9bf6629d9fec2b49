package com.dalrilio.viz;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Timer;

import com.dalrilio.viz.cache.BitmapCache;
import com.dalrilio.viz.cache.TextCache;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * Engine-wide shared objects: the text and bitmap caches, one timer and the touch debugging
 * switch. init must be called with a context before the caches are used.
 */
public class Config {
	private static final String		TAG	= "Config";
	private static Context			sContext;
	private static TextCache		sTextCache;
	private static BitmapCache		sBitmapCache;
	private static Timer			sTimer;
	/**
	 * Volatile, so a change is seen on other threads without taking the class lock.
	 */
	private static volatile boolean	sTouchDebugging;

	/** Keeps the application context, from which the caches are made when first asked for. */
	public static synchronized void init(Context context) {
		// The application context is kept so the static caches do not hold an activity. It falls
		// back to the given context when there is none.
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized TextCache getTextCache() {
		if (sTextCache == null) {
			sTextCache = new TextCache(context());
		}
		return sTextCache;
	}

	public static synchronized BitmapCache getBitmapCache() {
		if (sBitmapCache == null) {
			sBitmapCache = new BitmapCache(context());
		}
		return sBitmapCache;
	}

	/** One timer, on a daemon thread, shared by all timer widgets. */
	public static synchronized Timer getTimer() {
		if (sTimer == null) {
			// True makes this a daemon thread, which does not keep the process alive.
			sTimer = new Timer("RFTimer", true);
		}
		return sTimer;
	}

	public static boolean getTouchDebugging() {
		return sTouchDebugging;
	}

	/** Set from the markup's enable-touch-debugging app property. */
	public static void setTouchDebugging(boolean fEnabled) {
		sTouchDebugging = fEnabled;
	}

	/** Logs the touch and the widget it reached when touch debugging is on. */
	public static void RecordMotionEvent(RFWidget widget, MotionEvent event) {
		if (sTouchDebugging) {
			Log.d(TAG, "touch " + event + " on " + widget);
		}
	}

	/**
	 * This throws rather than returning null, so a cache asked for before init fails at once with
	 * a clear message.
	 */
	private static Context context() {
		if (sContext == null) {
			throw new IllegalStateException("Config.init was not called");
		}
		return sContext;
	}
}

/*
 * Runs one HTTP request on a worker thread and passes the result to Android Handlers. A
 * constructor builds the URL and a WebServiceHelper. The setters configure that helper before run.
 * runInternal opens the connection and checks the cancel flag again afterwards. If the request is
 * not cancelled, it reports the request to WebService and sends each non-null handler a what=0
 * message carrying an HttpURLConnection. A fresh connection is opened for every handler after the
 * first. On an exception each handler instead gets a what=1 message holding the exception.
 */
package com.dalrilio.viz.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.util.Utility;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkOperation implements Runnable {

	private List<Handler>	mHandlerList;
	private String			mURL;
	/**
	 * Read and written only through the synchronized cancel and isCancelled, so a flag set on
	 * another thread is seen by the worker.
	 */
	private boolean			mCancel;
	private final int       MAX_RETRIES = 3;
	/**
	 * Decremented on every failure in runInternal; a retry is queued only when the value was
	 * positive before that decrement.
	 */
	private int             mNumRetriesLeft;
	private final WebServiceHelper mWSHelper;
	private static final String TAG = "NetworkOperation";

	public NetworkOperation(Uri uri, Handler handler) {
		mURL = ((uri.getScheme() == null) ? "": uri.getScheme() + "://");
		mURL = mURL + ((uri.getAuthority() == null) ? "" : uri.getAuthority());
		// A Uri without a query part gets no "?".
		mURL = mURL + uri.getPath() + ((uri.getQuery() == null) ? "" : "?" + uri.getQuery());
		mURL = mURL.trim();
		mHandlerList = new ArrayList<Handler>();
		mHandlerList.add(handler);
		mWSHelper = new WebServiceHelper(mURL);
		mCancel = false;
	}

	public NetworkOperation(Uri uri, String authUsername, String authPassword,
			Handler handler) {
		mURL = ((uri.getScheme() == null) ? "": uri.getScheme() + "://");
		mURL = mURL + ((uri.getAuthority() == null) ? "" : uri.getAuthority());
		mURL = mURL + uri.getPath() + ((uri.getQuery() == null) ? "" : "?" + uri.getQuery());
		mURL = mURL.trim();
		mHandlerList = new ArrayList<Handler>();
		mHandlerList.add(handler);
		mWSHelper = new WebServiceHelper(mURL, authUsername, authPassword);
		mCancel = false;
	}

	public NetworkOperation(String url, Handler handler) {
		mURL = url.trim();
		mHandlerList = new ArrayList<Handler>();
		mHandlerList.add(handler);
		mWSHelper = new WebServiceHelper(mURL);
		mCancel = false;
	}

	public NetworkOperation(String url, String authUsername,
			String authPassword, Handler handler) {
		mURL = url.trim();
		mHandlerList = new ArrayList<Handler>();
		mHandlerList.add(handler);
		mWSHelper = new WebServiceHelper(mURL, authUsername, authPassword);
		mCancel = false;
	}

	public String getURL() {
		return mURL;
	}

	/**
	 * Two operations match when their URL strings are equal and their helpers match on body and
	 * POST values. The parameter type is NetworkOperation, so this overloads rather than overrides
	 * Object.equals.
	 */
	public boolean equals(NetworkOperation that) {
		boolean fEqual = mURL.equals(that.mURL);
		if (fEqual) {
			fEqual = mWSHelper.equals(that.mWSHelper);
		}
		return fEqual;
	}

	/**
	 * Merges another operation's handlers so one operation can serve all of them; the list is not
	 * synchronized, so add handlers before the request finishes.
	 */
	public void addHandlers(List<Handler> handlerList) {
		this.mHandlerList.addAll(handlerList);
	}

	public List<Handler> getHandlers() {
		return mHandlerList;
	}

	public void usePost() {
		mWSHelper.usePost();
	}

	public void useDelete() {
		mWSHelper.useDelete();
	}

	public void setBody(String body) {
		mWSHelper.setRequestBody(body);
	}

    public void addFileAttachment(String name, String fileLocation)
    {
    	mWSHelper.addFileAttachment(name, fileLocation);
    }

	public void setContentType(String contentType)
	{
		mWSHelper.setContentType(contentType);
	}

	public void addPostValue(String param, String value) {
		mWSHelper.addPostValue(param, value);
	}

	public void addRequestHeader(String param, String value) {
		mWSHelper.addRequestHeader(param, value);
	}

	/**
	 * Values are appended raw; getConditionedURL encodes them later. The request is sent to the
	 * new URL.
	 */
	public void addQueryParameter(String key, String value) {
		if (mURL.contains("?")) {
			mURL = mURL + "&" + key + "=" + value;
		} else {
			mURL = mURL + "?" + key + "=" + value;
		}
		// The helper holds its own URL reference, so it must be given the new string or it would
		// still request the old one.
		mWSHelper.setURL(mURL);
	}

	// we cancel using a flag, which is checked again after the request
	// so the message doesn't get sent to the handler
	public synchronized void cancel() {
		this.mCancel = true;
	}

	public synchronized boolean isCancelled() {
		return this.mCancel;
	}

	@Override
	public void run() {
		// Exceptions that escape runInternal are logged here instead of propagating out of run.
		try {
			runInternal();
		} catch (Exception e) {
			Log.e(TAG, "Exception executing operation: " + e.toString());
		}
	}

	/**
	 * Returns true when every handler was sent a connection, or when the list is empty and nothing
	 * is requested. Returns false when cancelled, when the helper returns null, or on an
	 * exception.
	 */
	public boolean runInternal() {
		boolean success = false;
		try {
			if (!isCancelled()) {
				if (!mHandlerList.isEmpty()) {

					// The measured time covers only opening and connecting, including any body
					// upload done inside openConnection.
					long beforeTime = System.currentTimeMillis();
					HttpURLConnection urlConnection = mWSHelper.openConnection();
					long afterTime = System.currentTimeMillis();
                    // Check for cancel before we do anything
                    if (isCancelled()) {
    					Log.d(TAG, "network request URL = " + mURL
                                + " was cancelled");
                    } else {

    					// WebService is notified only for uncancelled requests, and before any
    					// handler is messaged.
    					WebService.completeRequest(this);
    					Log.d(LoadView.TAG_TIME, "network request URL = " + mURL
    							+ " time " + (afterTime - beforeTime) + " msec");

    					if (urlConnection != null) {
    						Iterator<Handler> iter = mHandlerList.iterator();
    						while (iter.hasNext()) {
    							Handler handler = iter.next();
    							if (handler != null) {
    								Message msg = Message.obtain();
    								msg.setTarget(handler);
    								// A response stream can be read only once, so each handler
    								// after the first gets a connection of its own.
    								msg.obj = urlConnection;
    								// Zero marks success; the failure path below uses 1 with the
    								// exception as obj.
    								msg.what = 0;
    								msg.sendToTarget();
    								if (iter.hasNext()) {
    									urlConnection = mWSHelper.openConnection();
    								}
    							}
    						}
    						success = true;
    					} else {
    						Log.e(TAG, "http entity was null");
    					}
                    }
				} else {
					success = true;
				}

			}// end if (!cancelled)
		} catch (Exception ex) {
			// The failure is still logged and sent to every handler even when a retry is queued.
			if(this.mNumRetriesLeft-- > 0){
				WebService.makeRequest(this);
			}
			Utility.LogException(TAG, ex);
			Log.e(TAG, "network exception " + ex.toString() + " on URL "
					+ mURL);
			// Handlers that already got a success message before the exception also receive this
			// error message.
			Iterator<Handler> iter = mHandlerList.iterator();
			while (iter.hasNext()) {
				Handler handler = iter.next();
				if (handler != null) {
					Message msg = Message.obtain();
					msg.setTarget(handler);
					msg.what = 1;
					msg.obj = ex;
					msg.sendToTarget();
				}
			}
		}
		return success;
	}

}

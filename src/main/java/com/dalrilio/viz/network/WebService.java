package com.dalrilio.viz.network;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

/**
 * The request queue: network operations run on a small pool of threads. A request equal to one
 * still pending (NetworkOperation.equals) is not sent again; its handlers join the pending one.
 * Each handler then gets what=0 with the open HttpURLConnection, or what=1 with the Exception.
 */
public class WebService {
	/**
	 * Operations queued or running; every access holds this list's lock.
	 */
	private static final List<NetworkOperation>	sPending	= new ArrayList<NetworkOperation>();
	/**
	 * Four daemon threads, so queued requests do not keep the JVM alive.
	 */
	private static final ExecutorService		sExecutor	= Executors.newFixedThreadPool(4, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "WebService");
			t.setDaemon(true);
			return t;
		}
	});

	public static void makeRequest(final NetworkOperation op) {
		synchronized (sPending) {
			for (NetworkOperation pending : sPending) {
				// An operation is never merged into itself; an equal one hands over its handlers
				// and is not run.
				if (pending != op && pending.equals(op)) {
					pending.addHandlers(op.getHandlers());
					return;
				}
			}
			sPending.add(op);
		}
		sExecutor.execute(new Runnable() {
			public void run() {
				try {
					op.run();
				} finally {
					// the operation deregisters itself only on success; failed or cancelled ones
					// are removed here
					completeRequest(op);
				}
			}
		});
	}

	/** Removes op from the pending list, so later equal requests are sent anew. */
	public static void completeRequest(NetworkOperation op) {
		synchronized (sPending) {
			for (int i = 0; i < sPending.size(); i++) {
				// Removal goes by identity, so a different but equal operation that is still
				// pending stays listed.
				if (sPending.get(i) == op) {
					sPending.remove(i);
					return;
				}
			}
		}
	}

	public static void makeRequest(String url, Handler handler) {
		makeRequest(url, null, null, false, null, null, handler);
	}

	/** fPost sends a POST (with no values) instead of a GET. */
	public static void makeRequest(String url, boolean fPost, Handler handler) {
		makeRequest(url, null, null, fPost, null, null, handler);
	}

	/**
	 * A GET, or a POST of postValues when fPost is set, with basic authentication when username
	 * and password are not null and with extra request headers; postValues and headers may be
	 * null.
	 */
	public static void makeRequest(String url, String username, String password, boolean fPost,
			List<NameValuePair> postValues, List<Header> headers, Handler handler) {
		NetworkOperation op = new NetworkOperation(url, username, password, handler);
		// postValues are used only for a POST; headers are added for both GET and POST.
		if (fPost) {
			op.usePost();
			if (postValues != null) {
				for (NameValuePair pair : postValues) {
					op.addPostValue(pair.getName(), pair.getValue());
				}
			}
		}
		if (headers != null) {
			for (Header header : headers) {
				op.addRequestHeader(header.getName(), header.getValue());
			}
		}
		makeRequest(op);
	}
}

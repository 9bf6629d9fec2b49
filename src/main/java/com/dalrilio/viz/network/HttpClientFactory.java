package com.dalrilio.viz.network;

/**
 * Requests go through HttpURLConnection (see WebServiceHelper), so there is no pooled HTTP
 * client to create or release.
 */
public class HttpClientFactory {

	/** Nothing to release: no pooled client exists. */
	public static void shutdown() {
	}
}

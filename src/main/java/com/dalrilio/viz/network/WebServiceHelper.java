/*
 * Holds the settings for one HTTP request and turns them into an opened HttpURLConnection. Callers
 * set the URL, credentials, headers, POST values, body, content type and file attachments, and
 * then call openConnection. openConnection encodes the query, applies the headers and Basic auth,
 * and chooses the method. For POST it writes a multipart, raw-string or form-encoded body. It can
 * be called again to send the same request afresh. The equality helpers compare the body, the POST
 * values and the POST flag.
 */
package com.dalrilio.viz.network;

import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Base64;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

public class WebServiceHelper {
	private static final String	TAG							= "WebServiceHelper";

	public static final String	HTTP_LOCATION				= "Location";
	public static final String	HTTP_MOVED					= "HTTP/1.1 301 Moved";
	public static final int		HTTP_MOVED_CODE				= 301;
	public static final int		HTTP_TEMPORARY_REDIRECT_CODE	= 302;

	private static String		USER_AGENT_ANDROID			= "ANDROID";
	/**
	 * Static, so shutdown clears them for every instance at once.
	 */
	static AndroidHttpClient	httpClient					= null;
	static HttpContext			httpContext					= null;
	private String				mUrl						= null;
	private String				mUsername					= null;
	private String				mPassword					= null;
	private boolean				mUsePost					= false;
	private boolean				mUseDelete					= false;
	private List<NameValuePair>	mPostValues					= null;
	private List<Header>		mRequestHeaders				= null;
	private List<NameValuePair> mFileAttachments			= null;
	private String				mRequestBody				= null;
	private String				mContentType				= null;
    /**
     * Multipart delimiters: each part starts with twoHyphens+boundary+end, and the body closes
     * with twoHyphens+boundary+twoHyphens+end.
     */
    final String end = "\r\n";
    final String twoHyphens = "--";
    final String boundary = "*****++++++************++++++++++++";

	public WebServiceHelper(String url) {
		mUrl = url;
	}

	public WebServiceHelper(String url, String username, String password) {
		mUrl = url;
		mUsername = username;
		mPassword = password;
	}

	public static void shutdown() {
		HttpClientFactory.shutdown();
		httpClient = null;
		httpContext = null;
	}

	/**
	 * Names must be equal, and values must both be non-null and equal; two null values count as
	 * different.
	 */
	public boolean sameNameValuePair(NameValuePair thisPair,
			NameValuePair thatPair) {
		boolean fEqual = thisPair.getName().equals(thatPair.getName());
		if (fEqual) {
			if (thisPair.getValue() != null && thatPair.getValue() != null) {
				fEqual = thisPair.getValue().equals(thatPair.getValue());
			} else {
				fEqual = false;
			}
		}
		return fEqual;
	}

	/**
	 * Pairs are compared in order only up to the shorter list's length, and a null list on either
	 * side skips the value check. The POST flag must still match.
	 */
	public boolean samePostValues(WebServiceHelper that) {
		boolean fEqual = true;
		if (this.mPostValues != null && that.mPostValues != null) {
			Iterator<NameValuePair> thisNameValues = this.mPostValues
					.iterator();
			Iterator<NameValuePair> thatNameValues = that.mPostValues
					.iterator();
			while (thisNameValues.hasNext() && thatNameValues.hasNext()) {
				NameValuePair thisPair = thisNameValues.next();
				NameValuePair thatPair = thatNameValues.next();
				if (!sameNameValuePair(thisPair, thatPair)) {
					fEqual = false;
					break;
				}
			}
		}
		if (fEqual) {
			fEqual = (this.mUsePost == that.mUsePost);
		}
		return fEqual;
	}

	/**
	 * The body is compared only when this side has one, so a null body here matches any body on
	 * the other side.
	 */
	public boolean equals(WebServiceHelper that) {
		boolean fEqual = true;

		if (this.mRequestBody != null) {
			if (that.mRequestBody != null) {
				fEqual = this.mRequestBody.equals(that.mRequestBody);
			} else {
				fEqual = false;
			}
		}

		if (fEqual) {
			fEqual = samePostValues(that);
		}
		return fEqual;
	}

	/**
	 * Replaces any values added earlier with a new empty list, so it must be called before
	 * addPostValue.
	 */
	public void usePost() {
		mUsePost = true;
		mPostValues = new ArrayList<NameValuePair>();
	}

	public void useDelete() {
		mUseDelete = true;
	}

	public void setRequestBody(String body)
	{
		mRequestBody = body;
	}

	public String getRequestBody()
	{
		return this.mRequestBody;
	}

	public void setContentType(String contentType)
	{
		this.mContentType = contentType;
	}

	public String getURL() {
		return this.mUrl;
	}

	public void setURL(String url) {
		this.mUrl = url;
	}

	/**
	 * Decodes the query, then re-encodes each query value. The text before '?' is copied
	 * as-is. Example: "a?x=1 2&y=3" becomes "a?x=1+2&y=3". A name starts the query or follows
	 * '&', so a value may hold '='.
	 */
	public String getConditionedURL() throws UnsupportedEncodingException {
		String url = this.mUrl;
		StringBuffer builtUrl = new StringBuffer();
		// Without a '?', the whole URL is returned unchanged in the else branch below.
		int ichQueryStart = url.indexOf('?');
		if (ichQueryStart != -1) {
			builtUrl.append(url.substring(0, ichQueryStart + 1));
			boolean firstQuery = true;
			// The lookbehind accepts a name only at the start of the query or right after '&'.
			Pattern queryArgPattern = Pattern.compile("(?<=^|&)[A-Za-z0-9-_]*=");
			// The query is decoded first, so already-encoded values are not encoded twice when
			// re-encoded below.
			String queryString = URLDecoder.decode(url.substring(ichQueryStart + 1));
			Matcher m = queryArgPattern.matcher(queryString);
			boolean foundQuery = m.find();
			while (foundQuery) {
				int endName = m.end();
				if (firstQuery) {
					firstQuery = false;
				} else {
					builtUrl.append('&');
				}
				String paramName = m.group();
				builtUrl.append(paramName);

				// The last value runs to the end of the decoded query.
				if (!(foundQuery = m.find())) {
					String queryArg = URLEncoder.encode(queryString
							.substring(endName), "utf-8");
					builtUrl.append(queryArg);
				} else {
					// The minus one drops the '&' before the next name. For "a=&b=2", "a=" ends at
					// 2 and "b=" starts at 3, so the end is 2, which is not greater than 2, and
					// the empty value appends nothing.
					int paramValueEnd = m.start() - 1;
					if (paramValueEnd > endName) {
						String queryArg = URLEncoder.encode(queryString
								.substring(endName, paramValueEnd), "utf-8");
						builtUrl.append(queryArg);
					}
				}
			}
		} else {
			return this.mUrl;
		}

		return builtUrl.toString();
	}

	public void setRequestHeaders(List<Header> headerList) {
		mRequestHeaders = headerList;
	}

	public void addRequestHeader(String param, String value) {
		if (mRequestHeaders == null) {
			mRequestHeaders = new ArrayList<Header>();
		}
		mRequestHeaders.add(new BasicHeader(param, value));
	}

	/**
	 * Adds this file to a post via a multipart form encode
	 *
	 * @param name
	 *            The name of the parameter this should be on the server
	 * @param fileLocation
	 *            The location on the disc to send to the server
	 */
	public void addFileAttachment(String name, String fileLocation) {
		if (this.mFileAttachments == null) {
			this.mFileAttachments = new ArrayList<NameValuePair>();
		}
		this.mFileAttachments.add(new BasicNameValuePair(name, fileLocation));
	}

	public void addPostValue(String param, String value) {
		if (mPostValues == null) {
			mPostValues = new ArrayList<NameValuePair>();
		}
		mPostValues.add(new BasicNameValuePair(param, value));
	}

	/**
	 * Applies the stored headers to an Apache request object; openConnection copies the same list
	 * onto the connection separately.
	 */
	public void addRequestHeaders(HttpRequestBase request) {
		if (mRequestHeaders != null) {
			Iterator<Header> iter = mRequestHeaders.iterator();
			while (iter.hasNext()) {
				Header header = iter.next();
				request.addHeader(header);
			}
		}
	}

	/**
	 * Synchronized because NetworkOperation may call it again for each extra handler. Each call
	 * opens a new connection and sends the body again.
	 */
	public synchronized HttpURLConnection openConnection() throws Exception {
		URL url = new URL(getConditionedURL());
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		urlConnection.setDoInput(true);
		// A read stalled for 10 seconds, or a connect taking over 15 seconds, throws and reaches
		// NetworkOperation's failure path.
		urlConnection.setReadTimeout(10000 /* milliseconds */);
		urlConnection.setConnectTimeout(15000 /* milliseconds */);

		urlConnection.setRequestProperty("user-agent", USER_AGENT_ANDROID);
		urlConnection.setRequestProperty("device", Build.DEVICE);

		if (mUsername != null && mPassword != null) {
			String userpass = mUsername + ":" + mPassword;
			// NO_WRAP keeps the Base64 text on one line, as a header value requires.
			String auth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
			urlConnection.setRequestProperty("Authorization", auth);
		}

		if (mRequestHeaders != null) {
			Iterator<Header> iter = mRequestHeaders.iterator();
			while (iter.hasNext()) {
				Header header = iter.next();
				// setRequestProperty replaces an earlier value of the same name, so a custom
				// header can override the user-agent and device values set above.
				urlConnection.setRequestProperty(header.getName(), header.getValue());
			}
		}
		if (mUsePost) {
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
		    if (Build.VERSION.SDK != null && Build.VERSION.SDK != "")
		    {
		    	urlConnection.setRequestProperty("firmwareVersion", Build.VERSION.SDK);
		    }

			if(mContentType != null)
			{
				urlConnection.setRequestProperty("Content-Type", mContentType);
			}

			HttpEntity entity = null;
			if(this.mFileAttachments != null)
			{
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Charset", "UTF-8");
				// This overrides any mContentType set above, since the body must name the
				// boundary.
				urlConnection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
	            // getOutputStream connects implicitly, so the body is written over the open
	            // connection and the connect call below has no further effect.
	            DataOutputStream data = new DataOutputStream( urlConnection.getOutputStream());

				if(mPostValues != null)
				{
					Iterator<NameValuePair> iter = mPostValues.iterator();
					while(iter.hasNext())
					{
						NameValuePair postPair = iter.next();
						data.writeBytes(twoHyphens + boundary + end);
						data.writeBytes("Content-Disposition: form-data; name=\""
								+ postPair.getName() + "\"" + end + end
								+ postPair.getValue() + end);
					}
				}

				// A single file part is written, from the first attachment, and this branch
				// returns after it. An empty attachment list falls through with no entity.
				Iterator<NameValuePair> iter = this.mFileAttachments.iterator();
				NameValuePair pair = null;
				if(iter.hasNext())
				{
					pair = iter.next();

	                File file = new File(pair.getValue());

	                String contentDisposition =  "Content-Disposition: form-data; name=\"" + pair.getName() + "\";"+ " filename=\"" + file.getName() +"\"" ;
	                String    contentType = "Content-Type: application/octet-stream";

	                data.writeBytes(twoHyphens + boundary + end);
	                data.writeBytes(contentDisposition);
	                data.writeBytes(end);
	                data.writeBytes(contentType);
	                data.writeBytes(end);
	                data.writeBytes(end);

	                FileInputStream fStream = new FileInputStream(file);
	                // The file is copied in chunks of at most 1024 bytes, writing only the bytes
	                // each read returned.
	                int    bufferSize = 1024;
	                byte[] buffer = new byte[bufferSize];

	                int length = -1;
	                // read file and write it into form...

	                while((length = fStream.read(buffer)) != -1)
	                {
	                    data.write(buffer, 0, length);
	                }
	                data.writeBytes(end);
	                data.writeBytes(twoHyphens + boundary + twoHyphens + end);

					urlConnection.connect();

					fStream.close();
					data.flush();
					data.close();
					// Returning here skips the header-copy and entity-writing steps below.
					return urlConnection;
				}
			}
			else if (mRequestBody != null) {
				entity = new StringEntity(mRequestBody);
			} else {
				// The values are form-encoded into a body such as "a=1&b=2".
				entity = new UrlEncodedFormEntity(mPostValues);
			}

			// POST values are also sent as request headers, in addition to the body.
			if(mPostValues != null)
			{
				Iterator<NameValuePair> iter = mPostValues.iterator();
				while (iter.hasNext()) {
					final NameValuePair pair = iter.next();
					urlConnection.setRequestProperty(pair.getName(), pair.getValue());
				}
			}

			urlConnection.connect();

			OutputStream output = null;
			try {
				output = urlConnection.getOutputStream();
				entity.writeTo(output);
			} finally {
				if (output != null) {
					try { output.close(); } catch (IOException e) { }
				}
			}
		}
		else {
			// A DELETE request is sent only when POST is not set, since the POST branch is checked
			// first.
			if (mUseDelete) {
			     urlConnection.setRequestMethod("DELETE");
			}
			else {
				urlConnection.setRequestMethod("GET");
			}

			urlConnection.connect();
		}
		return urlConnection;
	}
}

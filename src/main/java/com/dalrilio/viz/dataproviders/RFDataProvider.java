/*
 * Abstract base for objects that load text from an inline property, a packaged asset, a cache or
 * an HTTP request, hand it to a subclass's handleData, and answer XPath queries against the parsed
 * result. execute picks the source; a local or cached source is handled at once, and a remote one
 * is sent through WebService with an RFDataHandler that finishes the work when the response
 * arrives. After a successful load, dependent targets are refreshed on the UI thread and status
 * actions fire on this provider and then on each registered reference provider. All of these steps
 * read request settings, such as request_header and submit_value entries, from the shared property
 * table. applyFunction adds refresh, archive extraction and file deletion commands.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dalrilio.viz.BackgroundHandler;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFDataProviderException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFOAuthCallback;
import com.dalrilio.viz.network.NetworkOperation;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFUserWidget;
import com.dalrilio.viz.widgets.RFWidget;
import com.dalrilio.viz.xpath.XPath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.scribe.exceptions.OAuthException;

/**
 * base dataprovider class implements basic functionality for all data providers
 */
public abstract class RFDataProvider extends RFObject {
	/**
	 * Owning widget; it is also what getParent and findParentUserWidget return.
	 */
	protected RFWidget mParentWidget;
	/**
	 * Stays null until addReferenceProvider first runs, so every reader checks for null before
	 * iterating.
	 */
	protected List<RFReferenceDataProvider> mReferenceProviderList = null;

    protected static final String TAG = "RFDataProvider";
	protected static final int MAX_ROWS = 32;

	public RFDataProvider(Activity activity, String name) {
		super(activity, name);
	}

    /* Create a copy of this data provider
     * @see com.dalrilio.viz.RFObject#copy()
     */
	public RFDataProvider copy() throws RFShortcodeException {
		// The copy is built by the factory from the same name, so it has this provider's concrete
		// type.
		RFDataProvider newDataProvider = RFObjectFactory.createDataProvider(mActivity, getName());

        List<TagValue> tagValues = TagValue.copy(getTagValues());
        newDataProvider.setTagValues(tagValues);

        newDataProvider.setId(getId());
        // Only the reference is assigned, so an action added to either provider is seen by both.
        newDataProvider.mActionList = mActionList;    // actions remain shared

		return newDataProvider;
    }

	@Override
	// initialize any properties after object has been created
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox)
            throws RFShortcodeException {
        // do not allow set properties params to be attached to the objects properties, since they are temps
        // that go away after this method is called
        set(super.setPropertiesInternal(tagValueList, sandbox));

		// Whatever the superclass leaves over is stored through set, and an empty list is returned
		// so the caller sees no leftovers.
		return new ArrayList<TagValue>();
	}

	@Override
    public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList) {
        get(tagValueList);
		
		return new ArrayList<TagValue>(0);
	}

	/**
	 * XPath functions depend on this and need this reference
	 * @return handle of the parsed XML data, 0 if no data is ready
	 */
	public long getXMLData() {
		// In this class the handle is always 0, so every XPath getter below takes its not-ready
		// branch unless a subclass returns a nonzero handle.
		return 0;
	}

    /**
     * update all dependent targets and execute them if they auto-execute, then execute reference providers
     */
	@Override
	public void updateDependentTargets() {
        // The key includes hashCode so it matches the decrement inside the runnable exactly; the
        // count stays raised until the UI thread has run every target.
        getLoadView().incrementActionRefreshCount(getId(), "updateDependentTargets" + hashCode());

        // Targets are updated on the UI thread because update and execute may touch views.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Any exception is logged and swallowed, so the decrement below still runs and the
                // refresh count does not stay raised.
                try {
                    Iterator<RFObject> iter = mNotifyChildList.iterator();
                    while (iter.hasNext()) {
                        RFObject target = iter.next();
                        target.update();

                        // Each target decides from its own tag values whether it runs right after
                        // being updated.
                        if (target.autoExecute(target.getTagValues())) {
                            target.execute(target);
                        }
                    }

                    if (mReferenceProviderList != null) {
                        Iterator<RFReferenceDataProvider> iter1 = mReferenceProviderList.iterator();
                        while (iter1.hasNext()) {
                            RFReferenceDataProvider referenceProvider = iter1.next();

                            // Reference providers run after all notified children, with this
                            // provider passed as the caller.
                            referenceProvider.execute(RFDataProvider.this);
                        }
                    }
                } catch (Exception ex) {
                    Utility.LogException(TAG, ex);
                }

                getLoadView().decrementActionRefreshCount(RFDataProvider.this.getId(),
                        "updateDependentTargets" + RFDataProvider.this.hashCode());
            }
        });
	}

	@Override
	public boolean autoExecute(List<TagValue> tagValues) {
		// The tagValues argument is ignored; only this provider's "auto-load" property counts, and
		// it defaults to YES when absent.
		return Utility.getBoolean(getStringProperty("auto-load", "YES"));
	}

	@Override
	public boolean executeOnLoad() {
		return Utility.getBoolean(getStringProperty("auto-load", "YES"));
	}

	@Override
	public boolean applyFunction(String name, RFPropertiesImpl params) throws RFActionException, RFShortcodeException, Exception {
        // Stays true when the superclass handled the function; it turns false only for an unknown
        // name or a failure below.
        boolean fSuccess = true;

		// The superclass gets the first chance, so a name it handles never reaches the commands
		// below.
		if (! super.applyFunction(name, params)) {
            if (name.equals("refresh")) {
                try {
					fSuccess = execute(this);     // reload
                } catch (Exception ex) {
                    Utility.LogException(TAG, ex);
					// The failure is logged and then rethrown as an RFActionException carrying
					// only the original message.
					throw new RFActionException(ex.getMessage());
                }
            } else if (name.equals("extract")) {
                // Fired before the paths are resolved, so observers see "extraction-started" even
                // when resolution fails right after.
                executeMatchingActionsWithReferenceProviders("extraction-started");    // started unzip

				String file = params.getStringProperty("archive-path", "");
				String location = params.getStringProperty("extraction-path", "");

				try {
					// The archive becomes a full path (directory plus file name), while the
					// extraction location keeps only its directory part.
					file = FileUtility.getFilePath(file, getActivity()) + FileUtility.getFileName(file);
					location = FileUtility.getFilePath(location, getActivity());

					RFExtractTask extractTask = new RFExtractTask(this);

					// The task runs asynchronously, so fSuccess stays true here and the real
					// outcome arrives later as "extraction-finished" or "extraction-failed".
					extractTask.execute(file, location);

				} catch (Exception ex) {
					executeMatchingActionsWithReferenceProviders("extraction-failed");
					fSuccess = false;
				}
            } else if (name.equals("delete-file")) {
				String filePath = params.getStringProperty("file-path", "");

				// strip the docs:// prefix
				if (filePath.startsWith("docs://")) {
					// Both prefixes are removed in turn, so the remainder is always resolved
					// against the app's files directory, whichever prefix was given.
					filePath = filePath.substring("docs://".length());
				}

				// strip the cache:// prefix
				if (filePath.startsWith("cache://")) {
					filePath = filePath.substring("cache://".length());
				}

				try {
					File baseDir = getActivity().getFilesDir();
					File file = new File(baseDir + "/" + filePath);

					if (isInsideDirectory(file, baseDir)) {
						// The boolean from delete is not checked, so a missing file still reports
						// success.
						file.delete();
					} else {
						fSuccess = false;
					}
				} catch (Exception ex) {
					fSuccess = false;
				}
			} else {
				fSuccess = false;
			}
		}

        return fSuccess;
    }

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test, and either call may
	 * throw IOException.
	 */
	private static boolean isInsideDirectory(File file, File dir) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();

		// A separator is appended before the prefix test so that "/data/files2/x" is not taken to
		// be inside "/data/files".
		return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
	}

	/**
	 * Every property whose key starts with "request_header" becomes one header named after the
	 * first dot; "request_header.Accept" yields header "Accept".
	 */
	public void setRequestHeaders(NetworkOperation networkOperation) {
		Set<Map.Entry<String, RFPropertiesImpl.Property>> entrySet = mPropertyTable.entrySet();

        for (Iterator<Map.Entry<String, RFPropertiesImpl.Property>> iter = entrySet.iterator(); iter.hasNext(); ) {
        	Map.Entry<String, RFPropertiesImpl.Property> entry = iter.next();

        	String tag = entry.getKey();
        	RFPropertiesImpl.Property value = entry.getValue();

        	if (tag.startsWith("request_header")) {
        		// create a http header from a request header tag
        		int ichDot = tag.indexOf('.');

        		// With no dot, indexOf returns -1 and the whole key becomes the header name.
        		String headerName = tag.substring(ichDot+1);

        		networkOperation.addRequestHeader(headerName, value.toString());
        	}
        }
	}
	
    /**
     * Appends every "submit_value.name" property as a URL-encoded query parameter, in the property
     * table's iteration order.
     */
    public String addSubmitValues(String httpAddr) throws UnsupportedEncodingException {
		Set<Map.Entry<String, RFPropertiesImpl.Property>> entrySet = mPropertyTable.entrySet();
		boolean fFirst = true;

		for (Iterator<Map.Entry<String, RFPropertiesImpl.Property>> iter = entrySet.iterator(); iter.hasNext() ; ) {
			Map.Entry<String, RFPropertiesImpl.Property> entry = iter.next();

			String tag = entry.getKey();
			RFPropertiesImpl.Property value = entry.getValue();

			if (tag.startsWith("submit_value")) {
				// append a query parameter from a submit value tag
				int ichDot = tag.indexOf('.');

				String paramName = tag.substring(ichDot + 1);

				// The first parameter is joined with '?', later ones with '&'; for example
				// "submit_value.q"="a b" then "submit_value.n"="1" add "?q=a+b&n=1".
				if (fFirst) {
					httpAddr += "?";
					fFirst = false;
				} else {
					httpAddr += "&";
				}

				httpAddr += paramName + "=" + URLEncoder.encode(value.toString(), "utf-8");
			}
		}
		
		return httpAddr;
	}

	/**
	 * Used for POST requests instead of addSubmitValues; it returns true when at least one submit
	 * value or file attachment was added.
	 */
	public boolean getPostSubmitValues(NetworkOperation networkOperation) throws UnsupportedEncodingException {
		Set<Map.Entry<String, RFPropertiesImpl.Property>> entrySet = mPropertyTable.entrySet();
		boolean fParamsExist = false;

		for (Iterator<Map.Entry<String, RFPropertiesImpl.Property>> iter = entrySet.iterator(); iter.hasNext() ; ) {
			Map.Entry<String, RFPropertiesImpl.Property> entry = iter.next();

			String tag = entry.getKey();
			RFPropertiesImpl.Property value = entry.getValue();

			if (tag.startsWith("submit_value")) {
				// add a post value from a submit value tag
				int ichDot = tag.indexOf('.');

				String paramName = tag.substring(ichDot + 1);

				networkOperation.addPostValue(paramName, value.toString());

				fParamsExist = true;
			}

			// A key can match both prefixes independently, since the two tests are not exclusive.
			if (tag.startsWith("file_attachments")) {
				// add a file attachment from a file attachment tag
				int ichDot = tag.indexOf('.');

				String paramName = tag.substring(ichDot + 1);
				String fileName;

				if (Utility.isFileResource(value.toString())) {
					// file:// resources carry the path directly
					fileName = value.toString().substring("file://".length());
				} else {
					// other locations are resolved to a file path
					fileName = FileUtility.getFilePath(value.toString(), getActivity()) +
							   				FileUtility.getFileName(value.toString());
				}

				networkOperation.addFileAttachment(paramName, fileName);

				fParamsExist = true;
			}
		}
		
		return fParamsExist;
	}

	/**
	 * This provider's actions for the status run first, then each reference provider's in the
	 * order they were added.
	 */
	protected void executeMatchingActionsWithReferenceProviders(String when) {
    	// execute actions assigned to the data provider for this action status
        executeMatchingActions(when);

        if (mReferenceProviderList != null) {
            Iterator<RFReferenceDataProvider> iter = mReferenceProviderList.iterator();
            while (iter.hasNext()) {
                RFReferenceDataProvider referenceProvider = iter.next();
                referenceProvider.executeMatchingActions(when);
            }
        }
    }

    /**
     * Unzips off the UI thread and reports the result as extraction status actions once it is
     * done.
     */
    private class RFExtractTask extends AsyncTask<String, Void, Boolean> {
		protected RFDataProvider mDataProvider = null;

		public RFExtractTask(RFDataProvider dataProvider) {
			mDataProvider = dataProvider;
		}

		@Override
		protected Boolean doInBackground(String... params) {
				boolean fSuccess = true;
			try {
				String file = params[0];
				String location = params[1];

				fSuccess = FileUtility.unzip(file, location);
			} catch (Exception ex) {
				fSuccess = false;
			}

			return fSuccess;
		}

		@Override
		protected void onPostExecute(Boolean fSuccess) {
			if (fSuccess) {
				mDataProvider.executeMatchingActionsWithReferenceProviders("extraction-finished");
			} else {
				mDataProvider.executeMatchingActionsWithReferenceProviders("extraction-failed");
			}
		}
	}

	// remove gorp that some android versions put at start of file
	public static String stripAndroidAssetGarbage(StringBuffer sb) {
		// Keeps the text from the first '<' through the last '>' inclusive; for example "xx<a/>yy"
		// gives "<a/>".
		int ichStart = 0;
		int cch = sb.length();

		while (ichStart < cch && sb.charAt(ichStart) != '<') {
			ichStart++;
		}

		int ichEnd = cch-1;

		while (ichEnd >= 0 && sb.charAt(ichEnd) != '>') {
			ichEnd--;
		}

		// If the buffer has no '<' or no '>' the indices cross and substring throws, which
		// execute's asset branch catches, leaving data null.
		return  sb.substring(ichStart, ichEnd+1);
	}

	/**
	 *
	 * @param callerObject may not be same as current object ie shared dataprovider
	 * @return false if no data source is specified or handling the data failed
	 * @throws Exception
	 */
	@Override
	public boolean execute(RFObject callerObject) throws Exception {
		boolean fSuccess = true;

		// "load-started" fires before any source is chosen, even when the method then returns
		// false for lack of a source.
		executeMatchingActionsWithReferenceProviders("load-started");

		String httpAddr = getStringProperty("data-location", null);

		if (httpAddr != null) {
			httpAddr = httpAddr.replaceAll("[\n]", "");		// strip any newlines
		}

		// Only the exact string "YES" turns on caching.
		boolean fAllowCache = getStringProperty("allow-cache", "NO").equals("YES");
		String data = null;
		String saveToLocation = getStringProperty("save-to-location", null);

		// Inline "data" is used only when no "data-location" is given.
		if (httpAddr == null) {
			data = getStringProperty("data", null);

			if (data == null) {
				// no source specified
				return false;
			}
		} else if ((httpAddr.toLowerCase().startsWith("https") || httpAddr.toLowerCase().startsWith("http")) && fAllowCache) {
			// A cache miss leaves data null, so the request falls through to the network branch
			// below.
			data = Config.getTextCache().getXmlText(httpAddr);
		} else if (httpAddr.toLowerCase().startsWith("https") || httpAddr.toLowerCase().startsWith("http")) {
			// uncached remote data is requested below
		} else { // could be asset
			InputStream is = null;

			try {
				is = openAsset(httpAddr);
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
				String line;
				StringBuffer sb = new StringBuffer();

				while ((line = br.readLine()) != null) {
					// readLine drops the line breaks, so the lines of the asset are joined without
					// separators.
					sb.append(line);
				}

				data = stripAndroidAssetGarbage(sb);
			} catch (Exception e) {
				// A failed asset read leaves data null, so the branch below resolves the address
				// with getDownloadUrl and requests it only if it turns out to be HTTP.
				data = null;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ex) {
					}
				}
			}
		}

		// Local, inline and cached data are handled synchronously here, so the status actions fire
		// before execute returns.
		if (data != null) {
			// The raw text is stored before parsing, so it remains available even if handleData
			// throws.
			setStringProperty("raw-data-response", data);

			// handle the data
			try {
				long beforeTime = System.currentTimeMillis();
				handleData(data);

				if (saveToLocation != null) {
					// getBytes uses the platform default charset, while the asset was decoded as
					// UTF-8.
					InputStream is = new ByteArrayInputStream(data.getBytes());

					saveToLocation(saveToLocation, is);
				}
				long afterTime = System.currentTimeMillis();

				// determine for debugging the time required to parse XML/text of static data
				Log.d(LoadView.TAG_TIME, "processing raw data for " + getId() +  " " + (afterTime - beforeTime) + " msec");
				updateDependentTargets();
				executeMatchingActionsWithReferenceProviders("success");
			} catch (Exception ex) {
				Utility.LogException(TAG, ex);
				executeMatchingActionsWithReferenceProviders("failed");
				fSuccess = false;

				Log.e(TAG, "while reading from " + httpAddr);
			}

			// "load-finished" fires after either "success" or "failed".
			executeMatchingActionsWithReferenceProviders("load-finished");
		} else if (httpAddr != null) {
			// The address is resolved again here and must still start with http to be requested;
			// otherwise nothing is sent and execute returns true.
			httpAddr = LoadView.getDownloadUrl(this, httpAddr);

			if (httpAddr.toLowerCase().startsWith("https") || httpAddr.toLowerCase().startsWith("http")) {
				String authMethod = getStringProperty("auth-method", null);
				String method = getStringProperty("method", "get");
				boolean fUsePost = method.equalsIgnoreCase("post");
				boolean fUseDelete = method.equalsIgnoreCase("delete");

				if (authMethod != null && (authMethod.equals("OAUTH") || authMethod.equals("OAUTH2"))) {
					RFOAuth oAuth = new RFOAuth(this);

					// the body fetched after sign-in is handled as a plain fetch's; a failure to
					// handle it reaches RFOAuth's error path, which raises "failed"
					oAuth.setSuccessCallback(new RFOAuthCallback() {
						public void run(String result) {
							try {
								handleData(result);
							} catch (Exception ex) {
								throw new OAuthException(ex.getMessage(), ex);
							}

							// The raw response is stored only after handleData succeeds in this
							// path.
							setStringProperty("raw-data-response", result);
							updateDependentTargets();
						}
					});
					// The handler's messages reach RFDataHandler through BackgroundHandler, as in
					// the plain request path.
					oAuth.oAuthFromProperties(this, authMethod, httpAddr, method, new BackgroundHandler(new RFDataHandler(callerObject, this)));
				} else {
					String authUsername = getStringProperty("auth-username", null);
					String authPassword = getStringProperty("auth-password", null);
					String contentType = getStringProperty("content-type", null);
					String httpBody = getStringProperty("http-body", null);

					// Paired with the decrement at the end of RFDataHandler.handleMessage, which
					// uses the same key.
					getLoadView().incrementActionRefreshCount(this.getId(), "dataprovider execute" + this.hashCode());

					// GET and DELETE both take their submit values in the query string; only POST
					// puts them in the body through getPostSubmitValues.
					if (! fUsePost) {
						// non-POST requests carry the submit values in the URL
						httpAddr = addSubmitValues(httpAddr);
					}

					NetworkOperation networkOperation;

					networkOperation = new NetworkOperation(httpAddr, authUsername, authPassword,
							new BackgroundHandler(new RFDataHandler(callerObject, this)));

					if (fUsePost) {
						networkOperation.usePost();

						// add submit values and file attachments to the post request
						getPostSubmitValues(networkOperation);
					}

					if (fUseDelete) {
						networkOperation.useDelete();
					}

					// Content type and body are passed on even when the property is absent and the
					// value is null.
					networkOperation.setContentType(contentType);
					networkOperation.setBody(httpBody);

					setRequestHeaders(networkOperation);     // add any request headers to operation

					WebService.makeRequest(networkOperation);

					// The progress dialog is removed in RFDataHandler.handleMessage, which checks
					// the same property.
					if (!getBooleanProperty("hide-activity-indicator", false)) {
						LoadView.showDialog(mActivity, RFConstants.DIALOG_PROGRESS);
					}
				}
			}
		}

		return fSuccess;
	}

	/**
	 * Handles the message a finished network request sends: what == 0 carries the open
	 * HttpURLConnection in obj, and any other value carries the Exception.
	 */
	private class RFDataHandler extends Handler {
		protected RFDataProvider mProvider;
		protected RFObject mCallerObject;

		/**
		 * This constructor binds the handler to the given looper, while the two-argument one uses
		 * the looper of the thread that creates it.
		 */
		public RFDataHandler(Looper looper, RFObject callerObject, RFDataProvider provider) {
			super(looper);
			mProvider = provider;
			mCallerObject = callerObject;
		}

		public RFDataHandler(RFObject callerObject, RFDataProvider  provider) {
			mProvider = provider;
			mCallerObject = callerObject;
		}

		@Override
		public void handleMessage(Message msg) {
			// Unqualified property calls in this class read the enclosing provider, which execute
			// also passes as mProvider, so both refer to the same property table.
			if (msg.what == 0) {
				HttpURLConnection urlConnection = (HttpURLConnection) msg.obj;
				InputStream is = null;

				// The dialog is removed before reading, matching the check that showed it in
				// execute.
				if (!getBooleanProperty("hide-activity-indicator", false)) {
					LoadView.removeDialog(mActivity, RFConstants.DIALOG_PROGRESS);
				}

				try {
					// if content length is given do fixed size read otherwise do growable read of string
					is = new BufferedInputStream(urlConnection.getInputStream());

					int contentLength = urlConnection.getContentLength();
					String buffer = null;

					// binary data providers handle the input stream directly
					if (mProvider instanceof RFFileDataProvider) {
						RFFileDataProvider fileDataProvider = (RFFileDataProvider) mProvider;

						fileDataProvider.handleBinaryData(is);
					} else {
						// A positive Content-Length gives a read of exactly that many bytes; -1
						// (unknown) or 0 gives a growable read to end of stream.
						if (contentLength > 0) {
							buffer = FileUtility.readToFixedSizeString(is, contentLength);
						} else {
							buffer = FileUtility.readToString(is);
						}

						handleData(buffer);
					}

					if (getStringProperty("allow-cache", "NO").equals("YES")) {
						// The key is the connection's final URL, which may differ from the
						// requested address, for example after a redirect.
						Config.getTextCache().addText(urlConnection.getURL().toString(), buffer);
					}

					mProvider.setStringProperty("raw-data-response", buffer);

					String saveToLocation = getStringProperty("save-to-location", null);

					// For binary providers buffer stays null and handleBinaryData has left the
					// stream unread for this save. Text providers save a copy of the bytes already read.
					if (saveToLocation != null) {
						// the stream has already been read, so save the text that was read from it
						saveToLocation(saveToLocation, buffer != null ? new ByteArrayInputStream(buffer.getBytes()) : is);
					}

					// Dependents are refreshed only after the data is handled and saved, so they
					// see the new content.
					mProvider.updateDependentTargets();
					mProvider.executeMatchingActionsWithReferenceProviders("success");
				} catch (Exception ex) {
					mProvider.executeMatchingActionsWithReferenceProviders("failed");

					Utility.LogException(TAG, ex);
					Log.e(TAG, "handle message failed " + ex.getMessage());
					Log.e(TAG, "while reading from " + urlConnection.getURL().toString());
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException ioex) {
							Utility.LogException(TAG, ioex);
						}
					}
				}
			} else {
				if (!getBooleanProperty("hide-activity-indicator", false)) {
					LoadView.removeDialog(mActivity, RFConstants.DIALOG_PROGRESS);
				}

				mProvider.executeMatchingActionsWithReferenceProviders("failed");
				// On this path obj must be an Exception; the cast assumes the sender kept that
				// contract.
				Exception ex = (Exception) msg.obj;
				Utility.LogException(TAG, ex);

				// upon failure log the error
				String url = mActivity.getString(R.string.unknown);
				// The logged address comes from the "data-location" tag value, not the resolved
				// download URL; a localized "unknown" is used when the tag is absent.
				TagValue tagValueURL = TagValue.find("data-location", mProvider.getTagValues());
				if (tagValueURL != null) {
					url = tagValueURL.mValue;
				}

				Log.e(TAG, "handle message failed " + ex.getMessage() + " url = " + url);
			}

			// Runs on both paths, so "load-finished" and the refresh count decrement happen once
			// per handled message.
			mProvider.executeMatchingActionsWithReferenceProviders("load-finished");
			mProvider.getLoadView().decrementActionRefreshCount(mProvider.getId(), "dataprovider execute" + mProvider.hashCode());
		}
	}

	/**
	 * Missing directories are created. Errors are only logged, and the file is closed either way.
	 * The caller's input stream is never closed here.
	 */
	public void saveToLocation(String location, InputStream data) {
		FileOutputStream fos = null;
		try {
			// The location is split into directory and file name, and the directory is created
			// first so the FileOutputStream can open the file.
			String filePath = FileUtility.getFilePath(location, getActivity());
			String fileName = FileUtility.getFileName(location);
			File path = new File(filePath);

			path.mkdirs();

			File file = new File(filePath, fileName);

			fos = new FileOutputStream(file);

			BufferedOutputStream bos = new BufferedOutputStream(fos);
			DataOutputStream out = new DataOutputStream(bos);
			byte[] bytes = new byte[1024];
			int len;

			// Copies in 1024-byte chunks until read returns -1.
			while ((len = data.read(bytes)) != -1) {
				out.write(bytes, 0, len);
			}

			out.flush();
			// Closing out also closes fos; the finally block closes fos again, which is harmless
			// after a success and releases the file when an exception skipped this line.
			out.close();
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ioex) {
				}
			}
		}
	}

	public String getStringValue(String xpathExpression) throws RFDataProviderException {
		return getString(xpathExpression);
	}

	/**
	 * A path "." reads the row's element itself; otherwise the expression is evaluated relative to
	 * row rowIndex of listDataPath. A null or not-ready result becomes "", and evaluation errors
	 * become an RFDataProviderException.
	 */
	public String getStringValue(String listDataPath, String xpathExpression, int rowIndex) throws RFDataProviderException {
		String value = "";

		if (getXMLData() == 0) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression " + listDataPath + "/" + xpathExpression);
		} else {
			long result = getXMLData();

			try {
				if (xpathExpression.equals(".")) {
					value = XPath.xpathStraightElement(result, listDataPath, rowIndex);	// get strings from straight element not pertaining to prior array
				} else {
					value = XPath.xpathElement(result, listDataPath, rowIndex, xpathExpression);
				}
				
				if (value == null) {
					value = "";
				}
			} catch (Exception e) {
				throw new RFDataProviderException(
						"failed to evaluate xpath expression " + listDataPath + "/" + xpathExpression + " in data provider " + getId() + " at rowIndex" + rowIndex);
			}
		}
		
		return value;
	}
	
	public String getStringValue(String xpathExpression, int rowIndex) throws RFDataProviderException {
		// Unlike the three-argument overload, this one returns null rather than "" when no data is
		// ready.
		String value = null;

		if (getXMLData() == 0) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression " + xpathExpression);
		} else {
			long result = getXMLData();

			try {
				value = XPath.xpathStraightElement(result, xpathExpression, rowIndex);

    			if (value == null) {
    				value = "";
    			}
			} catch (Exception e) {
				throw new RFDataProviderException("failed to evaluate xpath expression " + xpathExpression + " in data provider " + getId() + " at rowIndex" + rowIndex);
			}
		}
		
		return value;
	}
	
	public int getLengthValue(String xpathExpression) throws RFDataProviderException {
		return getStringListLength(xpathExpression);
	}
	
	// xpath expression MUST include array reference for calculation of length
	private int getStringListLength(String xpathExpression) throws RFDataProviderException {
		// -1 is returned when no data is ready, the same as getCount does.
		int value = -1;	// non length is -1
		
		if (getXMLData() == 0) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression");
		} else {
			try {
                value = getCount(xpathExpression);
			} catch (Exception e) {
				throw new RFDataProviderException("failed to evaluate xpath expression " + xpathExpression);
			}
		}
		
		return value;
	}

    /**
     * Returns null when no data is ready, when the list is empty, or when evaluation throws, so
     * callers must check for null rather than for length 0.
     */
    public String[] getStringList(String listDataPath, String xpathElement) {
		String[] values = null;
		
		if (getXMLData() == 0) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression");
		} else {
			long result = getXMLData();

			String xpathExpression = listDataPath;

			if (!xpathElement.equals(".")) {    // take list as is
				// For example "items/item" with "title" queries "items/item/title".
				xpathExpression += "/" + xpathElement;
			}

			try {
				Object[] listElement = XPath.xpathVector(result, xpathExpression);
				
				if (listElement != null) {
					int numElements = listElement.length;
					
					if (numElements != 0) {
						values = new String[numElements];
					
						for (int i = 0; i < numElements; i++) {
							// Each element is cast to String, and a non-string element raises an
							// exception that the empty catch below turns into a null or partly
							// filled result.
							values[i] = (String) listElement[i];
						}
					}
				}
			} catch (Exception e) {
			}
		}
		
		return values;
	}

	/**
	 * Never returns null: not-ready data, a null result and any evaluation error all produce "".
	 */
	public String getString(String xpathExpression) throws RFDataProviderException {
		String value;

		if (getXMLData() == 0) {
			value = "";
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression " + xpathExpression);
		} else {
			value = "";
			long result = getXMLData();

			try {
				value = XPath.xpathScalar(result, xpathExpression);
				
				if (value == null) {
					value = "";
				}				
			} catch (Exception e) {
				value = "";
			}
		}
		
		return value;
	}

    public int getCount(String xpathExpression) throws RFDataProviderException {
		// A null expression is rejected before the readiness check, so it throws even when no data
		// is loaded.
		if (xpathExpression == null) {
			throw new RFDataProviderException("getCount: xpath expression is NULL");
		}

		int count = -1;	// non length is -1

		if (getXMLData() == 0) {
			Log.e(TAG, "xpath expression " + xpathExpression + " from datasource " + getId() + " is not ready to get count for " + xpathExpression);
		} else {
			long result = getXMLData();

			try {
				count = XPath.xpathCount(result, xpathExpression);
			} catch (Exception e) {
				throw new RFDataProviderException("failed to evaluate xpath expression " + xpathExpression + " in data provider " + getId());
			}
		}

		return count;
	}

	public void setParentWidget(RFWidget rfWidget) {
		mParentWidget = rfWidget;
	}

	public RFWidget getParentWidget() {
		return mParentWidget;
	}

    @Override
    public RFObject getParent() {
        return mParentWidget;
    }

    @Override
    public RFUserWidget findParentUserWidget(boolean fCallerScope) {
        // The fCallerScope argument is ignored; the parent widget is returned, cast to
        // RFUserWidget.
        return (RFUserWidget) mParentWidget;
    }

    public boolean addReferenceProvider(RFReferenceDataProvider rfReferenceDataProvider) {
        boolean fSuccess = false;

        if (mReferenceProviderList == null) {
            mReferenceProviderList = new ArrayList<RFReferenceDataProvider>();
        }

        // contains compares with equals, so a provider already in the list is not added twice, and
        // the method returns true only when it was added.
        if (! mReferenceProviderList.contains(rfReferenceDataProvider)) {
            mReferenceProviderList.add(rfReferenceDataProvider);
			fSuccess = true;
        }

		return fSuccess;
    }

    /**
     * Parses the loaded text; it is called from execute, from RFDataHandler and from the OAuth
     * success callback, and an exception it throws marks the load as failed.
     */
    abstract public void handleData(String data) throws Exception;
}

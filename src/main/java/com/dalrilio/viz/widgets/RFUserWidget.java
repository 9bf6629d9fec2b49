package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFMapActivityException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.parser.RFMLParser;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

// A layout widget whose contents are loaded from a separate RFML file (embedded asset or download),
// with its own scope of data providers and widgets.
public class RFUserWidget extends RFLayoutWidget
{
	protected String mLoadFrom = null;
	protected String mLoadPath = null;

	protected String[] mImportDatasources = null;
	protected String[] mImportWidgets = null;
	protected boolean mfInternalTagsSet = false;
	protected boolean mfWidgetLoaded = false;
	protected List<TagValue> mLayoutTagValues;
	protected List<RFDataProvider> mDataProviders;
	protected RFSandbox mScope;

	public RFUserWidget(Activity activity, boolean fAssignTagValues, String name)
	{
		super(activity, fAssignTagValues, name);
		setUserWidget(true);
		mDefaultTagValues = new ArrayList<TagValue>();
		mDataProviders = null;
		mScope = new RFSandbox();
	}

	public void createView(Context context)
	{
		super.createView(context);
	}

	@Override
	public RFWidget copy() throws RFShortcodeException {

		RFUserWidget that = (RFUserWidget)super.copy();

		if (mfWidgetLoaded) {

			// Only imported providers are carried over here. Own providers are re-added below from
			// mDataProviders, so copying them from the scope too would register them twice.
			Iterator<RFSandbox.DataProviderImported> iterProviderImported = mScope.getDataProviderIterator();
			while (iterProviderImported.hasNext()) {
				RFSandbox.DataProviderImported thisProviderImported = iterProviderImported.next();
				RFDataProvider thatProvider = thisProviderImported.mRFDataProvider.copy();
				if (thisProviderImported.mfImported) {
					that.mScope.addDataProvider(thatProvider, true);
				}
			}

			if (mDataProviders != null) {
				that.mDataProviders = new ArrayList<RFDataProvider>();
				Iterator<RFDataProvider> iterProvider = mDataProviders.iterator();
				while(iterProvider.hasNext()) {
					RFDataProvider thisProvider = iterProvider.next();
					RFDataProvider thatProvider = thisProvider.copy();
					// The copied provider must point at the copy, not at this widget, or its
					// output would go to the original.
					thatProvider.setParentWidget(that);
					that.mDataProviders.add(thatProvider);
					that.mScope.addDataProvider(thatProvider, false);
				}
			}
			that.mLoadFrom = mLoadFrom;
			that.mLoadPath = mLoadPath;
			// An unloaded widget's copy stays unloaded and will run its own load when load-from is
			// set on it.
			that.mfWidgetLoaded = true;
		}
		return that;
	}

	/**
	 * Set the internal tags for the user widget: handles load-from, import-datasources and import-widgets,
	 * and passes the remaining tags back to the caller.
	 * 
	 * @param props Customized tag values given to the user widget in the .rfml file
	 * @param scope	the scope the user widget needs to pull data from to run
	 * @return returns the tag values that were not processed here
	 * @throws RFShortcodeException 
	 */
	public List<TagValue> setPropertiesInternal(List<TagValue> props, RFSandbox scope) throws RFShortcodeException {

		List<TagValue> otherValues = super.setPropertiesInternal(props, scope);
		int iProp;
		TagValue tagValue;
		boolean fLoad = false;

		ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();

		// The user widget caches values from the load-from, import datasource,
		// and import widget properties.
		for (iProp = 0; iProp < otherValues.size(); ++iProp) {
			tagValue = otherValues.get(iProp);
			if (tagValue.mTag.equals("load-from")) {
				// A reload happens only when the trimmed load-from value changes. Setting the same
				// path again is a no-op, so repeated setProperties calls do not re-download.
				if ((mLoadFrom == null) || !mLoadFrom.equals(tagValue.mValue.trim())) {
					mLoadFrom = tagValue.mValue.trim();
					fLoad = true;
				}
			}
			else if (tagValue.mTag.equals("import-datasources")) {
				if (tagValue.mValue == null)
					mImportDatasources = null;
				else {
					// The names are trimmed, so "a, b" looks up "b".
					mImportDatasources = tagValue.mValue.trim().split("\\s*,\\s*");
					List<RFDataProvider> importedDatasources = getImportedDataSources(mImportDatasources);
					// These are added as imported (true), so copy() will duplicate them into the
					// copy's scope.
					getSandbox(false).addDataProviderList(importedDatasources, true);
				}
			}
			else if (tagValue.mTag.equals("import-widgets")) {
				if (tagValue.mValue == null)
					mImportWidgets = null;
				else {
					mImportWidgets = tagValue.mValue.trim().split("\\s*,\\s*");
					List<RFWidget> importedWidgets = getImportedWidgets(mImportWidgets);
					getSandbox(false).addWidgetList(importedWidgets);
				}
			}
			else {
				unprocessedTagValues.add(tagValue);
			}
		}	

		if (fLoad) {
			// Loading runs after every tag has been read, so import-datasources and import-widgets
			// given in the same list are already in place.
			loadUserWidget();
		}
		return unprocessedTagValues;
	}

	public void update()
	{
		try {
			// if the user-widget internal tags have not been run yet, run them first
			if (!mfInternalTagsSet && mLayoutTagValues != null) {
				setPropertiesInternal(mLayoutTagValues, getSandbox(false));
			}

			List<TagValue> unprocessedTagValues = setPropertiesInternal(mTagValues, getSandbox(true));
			set(unprocessedTagValues);

		} catch (Exception ex) {
			Utility.LogException("RFLayoutWidget", ex);
			Log.e("RFLayoutWidget", "threw exception while parsing tags for " + getId());
			Log.e("RFLayoutWidget", "internal tags = " + mLayoutTagValues);
			Log.e("RFLayoutWidget", "caller tags = " + mTagValues);
		}
	}

	public List<TagValue> setProperties(List<TagValue> props, RFSandbox scope)
	{

		try {
			// if the user-widget internal tags have not been run yet, run them once
			if (!mfInternalTagsSet && mLayoutTagValues != null) {
				// Internal tags from the loaded RFML are applied before the caller's tags, so
				// caller values override the widget's defaults.
				List<TagValue> unassignedTagValues = setPropertiesInternal(mLayoutTagValues, scope);
				// Apply the internal tags that were not handled by the user widget itself.
				set(unassignedTagValues);
				// Set after the run so the internal tags are applied only once per widget.
				mfInternalTagsSet = true;
			}

			// The caller's tags are resolved against the outer sandbox (getSandbox(true)), not the
			// widget's own scope.
			props = setPropertiesInternal(props, getSandbox(true));
			set(props);

		} catch (Exception ex) {
			Utility.LogException("RFLayoutWidget", ex);
			Log.e("RFLayoutWidget", "threw exception while parsing tags for " + getId());
			Log.e("RFLayoutWidget", "tags = " + props);
		}

		return props;
	}

	/**
	 * Returns the user widget's internal layout tag values followed by the caller's tag values.
	 * 
	 * @return the combined tag value list
	 */
	@Override
	public List<TagValue> getTagValues()
	{
		Iterator<TagValue> iter;
		TagValue tagValue;

		List<TagValue> compositeTagValueList = new ArrayList<TagValue>();

		// This is null until the RFML has been parsed.
		if (mLayoutTagValues != null) {
			iter = mLayoutTagValues.iterator();
			while(iter.hasNext()) {
				tagValue = iter.next();
				compositeTagValueList.add(tagValue);
			}
		}

		// Caller tags come last, so they take precedence when the list is applied in order.
		iter = mTagValues.iterator();
		while(iter.hasNext()) {
			tagValue = iter.next();
			compositeTagValueList.add(tagValue);
		}

		return compositeTagValueList;
	}

	public void loadUserWidget()
	{
		// The widget registers itself in its own scope so that RFML inside it can refer to it by
		// id.
		mScope.addWidget(this);
		Iterator<RFAction> iterAction = getActions().iterator();
		while (iterAction.hasNext()) {
			RFAction rfAction = iterAction.next();
			// The widget's own actions run in the caller's scope rather than in the widget's inner
			// scope.
			rfAction.setCallerScope(true);
		}

		String localRoot = getAssetPrefix();
		boolean fLocal;

		// Try the embedded asset first, then the text cache, then download it.
		try {
			fLocal = parseUserWidgetFromEmbeddedAsset(getActivity(), mLoadFrom, localRoot);
			// Only runs when the asset was found and parsed; otherwise the cache or the download
			// raises it.
			if (fLocal)
				executeMatchingActions("load");
		}
		catch (Exception ex) {
			// Any failure in the asset path counts as "not local", so the cache and download paths
			// get a chance.
			fLocal = false;
		}

		if (!fLocal) {

			mLoadPath = LoadView.getDownloadUrl(this, mLoadFrom);
			String rootUrl = getDownloadPrefix();
			InputSource src = Config.getTextCache().getInputSource(mLoadPath); 

			if (src != null) {
				try {
					if (parseRFML(false, src, rootUrl, mLoadPath, mActivity) != null)
						executeMatchingActions("load");		
				} 
				catch (Exception ex) {
					Utility.LogException("RFLayoutWidget", ex);
				}
			}
			else if (!fLocal) {
				// This count is decremented in RFUserWidgetHandler once the request has ended,
				// whether it succeeded or failed.
				RFMLParser.incrementUserWidgetCount();

				// The download completes asynchronously; RFUserWidgetHandler parses the result,
				// expands the widget and caches the text for the next load.
				WebService.makeRequest(mLoadPath, LoadView.getUsername(), LoadView.getPassword(), false, null, null, new RFUserWidgetHandler());
			}
		}
	}

	public boolean parseUserWidgetFromEmbeddedAsset(Activity activity, String xmlAssetFile, String rootPath) throws Exception
	{
		InputStream input = null;
		boolean fLocal = false;
		boolean fError = true;

		try {
			// This is set even if the asset is missing; the cache or download path then overwrites
			// it.
			mLoadPath = getAssetPath(xmlAssetFile);
			input = openAsset(xmlAssetFile);
			if (input != null) {
				fError = false;

				try {
					InputSource src = new InputSource(input);
					src.setEncoding("utf-8");
					RFMLParser parser = parseRFML(false, src, rootPath, xmlAssetFile, mActivity);
					if (parser != null)
						fLocal = true;
				}
				catch (Exception ex) {
					fError = true;
					Utility.LogException("RFLayoutWidget", ex);
				}
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception ioex) {}
			}
		}

		// True only when the asset was opened and parsed with a non-null parser.
		return !fError && fLocal;
	}

	public RFMLParser parseRFML(boolean fDeferred, InputSource src, String rootPath, String sourceName, Activity activity) throws Exception {

		RFMLParser parser = null;
		int subwidgetCount = mSubwidgets.size();

		try {

			RFActivityInterface rfActivityInterface = (RFActivityInterface)activity;
			LoadView loadView = rfActivityInterface.getLoadView();

			parser = new RFMLParser(activity, loadView);
			try {
				parser.saxParse(this, src, sourceName, 0);
			} 
			catch (SAXParseException saxpex) {
				// A map page cannot be shown inside this activity, so the parser signals it
				// through a wrapped exception and a separate map activity is started instead.
				// Other SAX errors fail the parse.
				Throwable innerException = saxpex.getException();
				if (innerException != null) {
					if (innerException instanceof RFMapActivityException) {
						LoadView.startMapActivity(activity);
						return null;
					}
				}
				throw saxpex;
			}

			mDataProviders = parser.getViewDataProviders();
			List<RFDataProvider> appDataProviders = parser.getAppDataProviders();
			// App-level providers are merged into the widget's list, so both are parented, scoped
			// and executed together.
			mDataProviders.addAll(appDataProviders);

			Iterator<RFDataProvider> iterProviders = mDataProviders.iterator();
			while (iterProviders.hasNext()) {
				RFDataProvider provider = iterProviders.next();
				provider.setParentWidget(this);
			}

			RFSandbox sandbox = getSandbox();
			sandbox.addDataProviderList(mDataProviders, false);

			mLayoutTagValues = parser.getViewProperties();
			// Internal tags are applied against the widget's own scope, so load-from inside the
			// RFML resolves relative to it.
			setPropertiesInternal(mLayoutTagValues, getSandbox());

			// Not reached if any step above throws. In that case null is returned, and callers
			// treat the load as failed.
			mfWidgetLoaded = true;
		}
		catch (Exception ex) {
			Utility.LogException("RFLayoutWidget", ex);
			// The widgets read from the failed file are dropped, so none is left unrealized.
			mSubwidgets.subList(subwidgetCount, mSubwidgets.size()).clear();
			parser = null;
		}

		return parser;
	}

	List<RFDataProvider> getImportedDataSources(String[] importDatasourceNames)
	{
		int i;
		List<RFDataProvider> importedDatasources = new ArrayList<RFDataProvider>();

		if (importDatasourceNames != null) {
			RFSandbox sandbox = getSandbox(true);
			for (i = 0; i < importDatasourceNames.length; ++i) {
				RFDataProvider dataProvider = sandbox.getDataProviderById(importDatasourceNames[i]);
				if (dataProvider != null) {
					importedDatasources.add(dataProvider);
				}
				else {
					Log.e("RFLayoutWidget", "UserWidget " + getId() + " tried to import a non-existent dataProvider " + importDatasourceNames[i]);

				}
			}
		}

		return importedDatasources;
	}

	List<RFWidget> getImportedWidgets(String[] importWidgetNames)
	{
		int i;
		List<RFWidget> importedWidgets = new ArrayList<RFWidget>();

		if (importWidgetNames != null) {
			RFSandbox sandbox = getSandbox(true);
			for (i = 0; i < importWidgetNames.length; ++i) {
				RFWidget widget = sandbox.findWidgetById(importWidgetNames[i]);
				if (widget != null) {
					importedWidgets.add(widget);
				}
				else {
					Log.e("RFLayoutWidget", "UserWidget " + getId() + " tried to import a non-existent widget " + importWidgetNames[i]);

				}
			}
		}
		return importedWidgets;
	}

	protected void createSubviewsAndDataProviders(Context context) throws Exception
	{
		setOnTouchListener();

		// Instantiate the widgets and set the managed references for
		// data-widgets. 
		RFWidget[] children = getSubwidgets();
		for (RFWidget child : children) {
			child.realizeView(context);
			addSubview(child);
		}
		RFDataWidget.addReferences(this);
		RFMLParser.setReferencesForAllShortcodes(this);        

		// Parsing is over for this widget, so providers may now run; executing them earlier would
		// fire before their referencing widgets exist.
		LoadView.setInParseView(false);
		RFMLParser.executeDataProviderList(mDataProviders);
	}

	@Override
	public void realizeView(Context context)
	{
		try {
			createView(context);
			RFSandbox sandbox = getSandbox(true);
			sandbox.addWidget(this);

			setProperties(getTagValues(), sandbox);
			// Loaded during that call (asset or cache), its internal tags came after the caller's:
			// apply them again in their order, internal first, so the caller's override them.
			if (!mfInternalTagsSet && mLayoutTagValues != null) {
				setProperties(mTagValues, sandbox);
			}

			// A widget still waiting for its download has no subwidgets yet; expandUserWidget
			// builds them when the text arrives.
			if (mfWidgetLoaded) {
				createSubviewsAndDataProviders(context);
			}
		} catch (Exception ex) {
			Utility.LogException("RFLayoutWidget", ex);
		}
	}

	public void expandUserWidget(Activity activity)
	{
		try {

			RFActivityInterface rfActivityInterface = (RFActivityInterface)activity;
			LoadView loadView = rfActivityInterface.getLoadView();

			// Wait for loadView to finish. The page loads on the UI thread, so nothing could end a
			// wait there.

			synchronized(LoadView.getParseWaitObject()) {
				while (! LoadView.isPageLoaded() && Looper.myLooper() != Looper.getMainLooper()) {
					LoadView.getParseWaitObject().wait();
				}
			}

			createSubviewsAndDataProviders(activity);

			getLoadView().setTopLevelRefreshWidget(this, getTagValues());
			// Layout is run from the main widget because the new children can change the size of
			// the whole page.
			LoadView.layoutImmediate(loadView.getMainWidget());

			LoadView.executeDeferredActions(this);
			RFMLParser.executeOnLoadWidgets(this);
			executeMatchingActions("load");

		} catch (Exception ex) {
			Utility.LogException("RFLayoutWidget", ex);
		}
	}

	public boolean isImportedDatasource(RFDataProvider provider)
	{
		return StringUtil.inStringArray(provider.getId(), mImportDatasources);
	}

	@Override
	public void applyLayout()
	{
		// Layout before createView would have no view to size.
		if (getView() != null) {
			super.applyLayout();
		}
	}

	public String getLoadPath() { return mLoadPath; }

	protected class RFUserWidgetHandler extends Handler
	{
		public RFUserWidgetHandler() {}

		@Override
		public void handleMessage(Message msg)
		{
			// 0: download complete, 1: download failed
			if (msg.what == 0) {
				HttpURLConnection urlConnection = (HttpURLConnection)msg.obj;
				InputStream input = null;
				mLoadPath = urlConnection.getURL().toString();
				try {
					input = new BufferedInputStream(urlConnection.getInputStream());
					int contentLength = urlConnection.getContentLength();
					// A known Content-Length lets the text be read into a buffer of that exact
					// size; otherwise the stream is read until it ends.
					String xmlData = contentLength > 0 ? FileUtility.readToFixedSizeString(input, contentLength) : FileUtility.readToString(input);
					StringReader sr = new StringReader(xmlData);
					InputSource src = new InputSource(sr);
					src.setEncoding("utf-8");
					String rootPath = Utility.getRootPath(urlConnection.getURL().toString());
					RFMLParser parser = parseRFML(true, src, rootPath, urlConnection.getURL().toString(), mActivity);
					if (parser != null) {
						expandUserWidget(mActivity);
						// The text is cached only after a successful parse, so a broken response
						// is never served from the cache.
						Config.getTextCache().addText(urlConnection.getURL().toString(), xmlData);
					}
				} catch (Exception ex) {
					Utility.LogException("RFLayoutWidget", ex);
				} finally {
					RFMLParser.decrementUserWidgetCount(mActivity);
					if (input != null) {
						try {
							input.close();
						} catch (Exception exInput) {}
					}
				}
			}

			if (msg.what == 1) {
				Exception ex = (Exception)msg.obj;
				Utility.LogException("RFLayoutWidget", ex);   
				RFMLParser.decrementUserWidgetCount(mActivity);
			}
		}
	}

	/**
	 * Looks up a data provider in the user widget's own scope.
	 */
	@Override
	public RFDataProvider findDataProviderById(String id) {
		// Lookups stay within the widget's scope, which holds its own providers plus explicitly
		// imported ones; outer providers are not visible unless imported.
		return mScope.getDataProviderById(id);
	}

	public RFSandbox getSandbox()
	{
		return mScope;
	}
}

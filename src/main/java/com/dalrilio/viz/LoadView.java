/*
 * Runs the markup app across one or more host activities, keeping almost all state in static
 * fields so every activity that creates a LoadView works on the same app object, view stack and
 * current sandbox. A host calls onCreate first; it records the activity classes, calls
 * Config.init, loads the app file once per process and then builds a view through showPage.
 * showPage parses the view's RFML into a root layout widget, pushes a Page, realizes and shows it,
 * wakes threads waiting on the parse monitor, runs data providers and fires the page events.
 * Navigation goes through pushView, popView and onBackPressed, and layout requests from any thread
 * are merged into one posted layout of the page in front.
 */
package com.dalrilio.viz;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFMapActivityException;
import com.dalrilio.viz.interfaces.RFIntentResultRequestInterface;
import com.dalrilio.viz.parser.RFMLParser;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.CGSize;
import com.dalrilio.viz.widgets.RFDataWidget;
import com.dalrilio.viz.widgets.RFEmailWidget;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Runs the app described by the markup for the host activities: reads the app file, builds each
 * view it shows from its RFML, keeps the stack of views the user moved through, and turns the
 * activity's lifecycle calls into the markup's events.
 */
public class LoadView
{
    public static final String TAG_TIME = "RFTime";
    protected static final String TAG = "LoadView";
    /**
     * Bundle key under which onSaveInstanceState writes the view ids and onRestoreInstanceState
     * reads them.
     */
    protected static final String VIEW_STACK_KEY = "viz.view-stack";
    /** The event of the options menu's items. */
    protected static final String MENU = "menu";

    /** A view on the stack: its widgets, its scope and data providers, and its activity. */
    protected static class Page
    {
        String mViewId;
        Activity mActivity;
        RFLayoutWidget mMainWidget;
        /**
         * Each page gets its own sandbox; showPage makes it current before parsing, so every
         * RFObject built for the page keeps it, because the RFObject constructor reads
         * getCurrentSandbox.
         */
        RFSandbox mSandbox = new RFSandbox();
        List<RFDataProvider> mDataProviders = new ArrayList<RFDataProvider>();
        /**
         * Each page event is recorded once, in the order it first fired; executeDeferredActions
         * replays this list.
         */
        List<String> mFiredEvents = new ArrayList<String>();
    }

    /**
     * Static so it outlives single activities; null means the app markup has not been loaded, and
     * onDestroy of the bottom page's activity sets it back to null.
     */
    protected static RFObject sApp;
    protected static List<RFDataProvider> sAppDataProviders = new ArrayList<RFDataProvider>();
    /**
     * View id to asset file; a view with no entry is parsed out of the app file itself.
     */
    protected static Map<String, String> sViewFiles = new HashMap<String, String>();
    protected static String sRootViewId;
    protected static String sAppXmlFile;
    /**
     * Shared by every activity; each Page remembers the activity that shows it. Also the lock for
     * sfLayoutPosted.
     */
    protected static final List<Page> sViewStack = new ArrayList<Page>();
    protected static RFSandbox sCurrentSandbox;
    /** The view a view on another activity went back to; it appears when its activity restarts. */
    protected static Page sReturnPage;
    protected static boolean sfAllowCaching = true;
    protected static String sAppCode;
    protected static Class<?> sActivityClass;
    protected static Class<?> sMapActivityClass;
    protected static boolean sfInParseView = false;
    protected static boolean sfPageLoaded = false;
    protected static boolean sfInBackground = false;
    /** Set when onLowMemory has freed the pictures of the page in front, until they are restored. */
    protected static boolean sfBitmapsFreed = false;
    /**
     * Monitor on which showPage sets sfPageLoaded and calls notifyAll; exposed through
     * getParseWaitObject and isPageLoaded.
     */
    protected static final Object sParseWaitObject = new Object();
    /**
     * True while a layout runnable is posted and not yet run, so further requests add nothing.
     */
    protected static boolean sfLayoutPosted = false;
    /**
     * Request code to requester; reusing a code replaces the earlier requester.
     */
    protected static final Map<Integer, RFIntentResultRequestInterface> sIntentRequests = new HashMap<Integer, RFIntentResultRequestInterface>();

    public boolean mfNeedsToCheckForSwipes = true;
    protected Activity mActivity;
    /**
     * Pending work count of this LoadView only, changed under synchronized(this).
     */
    protected int mActionRefreshCount = 0;

    public boolean isEmpty()
    {
        return sViewStack.isEmpty();
    }

    public static int viewStackDepth()
    {
        return sViewStack.size();
    }

    public static void setAllowCaching(boolean fAllowCaching)
    {
        sfAllowCaching = fAllowCaching;
    }

    /** False once the host has cleared the cache for a run that must not use it. */
    public static boolean getAllowCaching()
    {
        return sfAllowCaching;
    }

    public static void setAppCode(String appCode)
    {
        sAppCode = appCode;
    }

    public static RFSandbox getCurrentSandbox()
    {
        return sCurrentSandbox;
    }

    public void onCreate(Activity activity, Class<?> activityClass, Class<?> mapActivityClass, Bundle savedInstanceState, String appXmlFile, String appXmlRoot)
    {
        mActivity = activity;
        sActivityClass = activityClass;
        sMapActivityClass = mapActivityClass;
        // Config.init comes before anything that may touch the caches, and the device size before
        // any layout.
        Config.init(activity);
        setDeviceSize(activity);
        try {
            // Only the first activity of the process loads the markup; later ones just rebind the
            // app object to themselves.
            if (sApp == null)
                loadApp(activity, appXmlRoot + appXmlFile);
            else
                sApp.mActivity = activity;
            // An empty stack means the app is starting: the root view is built (running its own
            // providers), then the app's providers run, then APP_STARTED fires.
            if (sViewStack.isEmpty()) {
                showPage(activity, sRootViewId);
                RFMLParser.executeDataProviderList(sAppDataProviders);
                fireAppEvent(RFConstants.APP_STARTED);
            }
            else {
                // this activity shows the view on top, which was waiting for it
                Page top = sViewStack.remove(sViewStack.size() - 1);
                showPage(activity, top.mViewId);
            }
        }
        catch (Exception ex) {
            // Failures are only logged; the activity keeps whatever content was set before the
            // error.
            Utility.LogException(TAG, ex);
        }
    }

    protected void loadApp(Activity activity, String appXmlFile) throws Exception
    {
        sAppXmlFile = appXmlFile;
        // The sandbox must exist before sApp is built, since the RFObject constructor keeps the
        // current sandbox.
        sCurrentSandbox = new RFSandbox();
        // RFObject is abstract, hence the empty anonymous subclass.
        sApp = new RFObject(activity, RFConstants.APP) {};
        RFMLParser parser = new RFMLParser(activity, this);
        // With no root widget the app file supplies only the app's properties, actions, providers,
        // view files and root view id.
        parser.saxParse(null, openSource(activity, appXmlFile), appXmlFile, 0);
        sApp.set(parser.getAppProperties());
        for (com.dalrilio.viz.actions.RFAction action : parser.getAppActions())
            sApp.addAction(action);
        sAppDataProviders = parser.getAppDataProviders();
        sCurrentSandbox.addDataProviderList(sAppDataProviders, false);
        sViewFiles = parser.getViewFiles();
        sRootViewId = parser.getRootViewId();
        // Read once per load; absent means off.
        Config.setTouchDebugging(sApp.getBooleanProperty(RFConstants.ENABLE_TOUCH_DEBUGGING, false));
    }

    protected static InputSource openSource(Activity activity, String assetFile) throws java.io.IOException
    {
        InputSource source = new InputSource(activity.getAssets().open(assetFile));
        // Forces UTF-8 for the byte stream whatever the XML declaration says.
        source.setEncoding("utf-8");
        return source;
    }

    protected static void setDeviceSize(Activity activity)
    {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Pixel size of the display; layouts themselves use the virtual device size.
        CGSize.setDeviceSize(metrics.widthPixels, metrics.heightPixels);
    }

    /** Builds the view from its RFML, puts it on the stack and shows it in the activity. */
    protected void showPage(Activity activity, String viewId) throws Exception
    {
        Page page = new Page();
        page.mViewId = viewId;
        page.mActivity = activity;
        // Current before parsing so the widgets made during the parse capture this page's sandbox.
        sCurrentSandbox = page.mSandbox;
        sfPageLoaded = false;
        setInParseView(true);

        RFLayoutWidget root = new RFLayoutWidget(activity, false, RFConstants.VIEW);
        root.setId(viewId);
        RFMLParser parser = new RFMLParser(activity, this);
        String file = sViewFiles.get(viewId);
        // Without its own file the view is looked up by id inside the app file.
        if (file == null)
            parser.setTargetViewId(viewId);
        try {
            parser.saxParse(root, openSource(activity, file == null ? sAppXmlFile : file), file, 0);
        }
        catch (SAXParseException ex) {
            // The page is pushed without a main widget so the map activity finds it on top; the
            // parse flag is cleared before leaving.
            if (ex.getException() instanceof RFMapActivityException) {
                // the map activity builds this view when it starts
                sViewStack.add(page);
                setInParseView(false);
                startMapActivity(activity);
                return;
            }
            // Any other parse error reaches the caller and the page is not pushed.
            throw ex;
        }
        root.setTagValues(parser.getViewProperties());
        page.mMainWidget = root;
        page.mDataProviders = parser.getViewDataProviders();
        // The page's own providers go in first, then the app's, added with the other flag value.
        page.mSandbox.addDataProviderList(page.mDataProviders, false);
        page.mSandbox.addDataProviderList(sAppDataProviders, true);
        // Pushed before realizing, so topPage during realize, on-load work and events returns this
        // page.
        sViewStack.add(page);

        // References between widgets and shortcodes are set only after the views exist.
        root.realizeView(activity);
        RFDataWidget.addReferences(root);
        RFMLParser.setReferencesForAllShortcodes(root);
        setInParseView(false);
        show(activity, page);
        // Waiters are woken under the monitor so none misses the change of sfPageLoaded.
        synchronized (sParseWaitObject) {
            sfPageLoaded = true;
            sParseWaitObject.notifyAll();
        }
        // After the view is shown: its providers, then on-load widgets, then five events in this
        // order. The two first-appear events fire only here; a page shown again by popView or
        // onRestart gets only WILL_APPEAR, APPEARED and PAGE_CHANGED.
        RFMLParser.executeDataProviderList(page.mDataProviders);
        RFMLParser.executeOnLoadWidgets(root);
        firePageEvent(page, RFConstants.WILL_FIRST_APPEAR);
        firePageEvent(page, RFConstants.WILL_APPEAR);
        firePageEvent(page, RFConstants.FIRST_APPEARED);
        firePageEvent(page, RFConstants.APPEARED);
        firePageEvent(page, RFConstants.PAGE_CHANGED);
    }

    protected void show(Activity activity, Page page)
    {
        sCurrentSandbox = page.mSandbox;
        android.view.View view = page.mMainWidget.getView();
        // A page shown again still has its old parent, and Android refuses to add a view that
        // already has one.
        if (view.getParent() != null)
            ((ViewGroup)view.getParent()).removeView(view);
        activity.setContentView(view);
        layoutImmediate(page.mMainWidget);
        // the options menu is the view's own
        activity.invalidateOptionsMenu();
    }

    protected void firePageEvent(Page page, String event)
    {
        // The event is recorded once, but its actions run every time it fires.
        if (!page.mFiredEvents.contains(event))
            page.mFiredEvents.add(event);
        executeAllActions(page.mMainWidget, event);
    }

    protected void fireAppEvent(String event)
    {
        // App-level actions run first, then those of the page in front, if any.
        sApp.executeMatchingActions(event);
        RFWidget main = getMainWidget();
        if (main != null)
            executeAllActions(main, event);
    }

    public void pushView(Activity activity, String viewId) throws Exception
    {
        Page top = topPage();
        if (top != null && top.mMainWidget != null) {
            // The page being covered gets its disappear events before the new one is built.
            executeAllActions(top.mMainWidget, RFConstants.WILL_DISAPPEAR);
            executeAllActions(top.mMainWidget, RFConstants.DISAPPEARED);
        }
        showPage(activity, viewId);
    }

    /** Goes back one view; the root view stays. A view from another activity ends this one. */
    public void popView(Activity activity)
    {
        // The root view is never popped; with one page or none nothing happens.
        if (sViewStack.size() <= 1)
            return;
        Page top = sViewStack.remove(sViewStack.size() - 1);
        if (top.mMainWidget != null) {
            executeAllActions(top.mMainWidget, RFConstants.WILL_DISAPPEAR);
            executeAllActions(top.mMainWidget, RFConstants.DISAPPEARED);
        }
        Page page = topPage();
        // Example: stack [A in activity 1, B in activity 2], popping in activity 2 removes B,
        // finds A belongs to activity 1, records it in sReturnPage and finishes activity 2;
        // activity 1's onRestart then fires A's appear events.
        if (page.mActivity != activity) {
            sCurrentSandbox = page.mSandbox;
            sReturnPage = page;
            activity.finish();
            return;
        }
        firePageEvent(page, RFConstants.WILL_APPEAR);
        show(activity, page);
        firePageEvent(page, RFConstants.APPEARED);
        firePageEvent(page, RFConstants.PAGE_CHANGED);
    }

    public void popToRoot(Activity activity)
    {
        // Stops at the root or at the first page of another activity, so pages of other activities
        // are never popped from here.
        while (sViewStack.size() > 1 && topPage().mActivity == activity)
            popView(activity);
    }

    protected static Page topPage()
    {
        return sViewStack.isEmpty() ? null : sViewStack.get(sViewStack.size() - 1);
    }

    public RFWidget getMainWidget()
    {
        Page page = topPage();
        return page == null ? null : page.mMainWidget;
    }

    /** Runs the actions for the event on the widget and every widget inside it. */
    public void executeAllActions(RFWidget widget, String event)
    {
        if (widget == null)
            return;
        for (RFWidget each : RFMLParser.getWidgetTree(widget))
            each.executeMatchingActions(event);
    }

    public static void layoutImmediate(RFWidget mainWidget)
    {
        if (mainWidget == null)
            return;
        // The frame is in virtual device units, not pixels.
        mainWidget.setFrame(new CGRect(0, 0, RFConstants.VIRTUAL_DEVICE_WIDTH, RFConstants.VIRTUAL_DEVICE_HEIGHT));
        mainWidget.applyLayout();
        if (mainWidget.getView() != null)
            mainWidget.getView().invalidate();
    }

    /** Lays the page in front out again once the work now on the UI thread is done. */
    public static void requestLayout()
    {
        synchronized (sViewStack) {
            if (sfLayoutPosted)
                return;
            // From here until the runnable runs, every further call returns at once.
            sfLayoutPosted = true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                synchronized (sViewStack) {
                    // Cleared before laying out, so a request made during the layout posts a new
                    // one.
                    sfLayoutPosted = false;
                }
                // The page on top when the runnable runs, not when it was requested, is laid out.
                Page page = topPage();
                if (page != null)
                    layoutImmediate(page.mMainWidget);
            }
        });
    }

    public void incrementActionRefreshCount(String id, String reason)
    {
        synchronized (this) {
            ++mActionRefreshCount;
        }
    }

    /** When the last piece of pending work is done, the page is laid out again. */
    public void decrementActionRefreshCount(String id, String reason)
    {
        synchronized (this) {
            // Never goes below zero. Example: 2 gives 1 and returns; 1 gives 0 and requests a
            // layout; a stray call at 0 stays 0 and still requests one.
            if (mActionRefreshCount > 0)
                --mActionRefreshCount;
            if (mActionRefreshCount > 0)
                return;
        }
        requestLayout();
    }

    public int getActionRefreshCount()
    {
        return mActionRefreshCount;
    }

    public void initRefresh(String reason)
    {
        requestLayout();
    }

    /** Lays the page out again for a widget whose content changed; a layout takes the tags given again. */
    public void setTopLevelRefreshWidget(RFWidget widget, List<TagValue> tagValues)
    {
        widget.refreshAncestorList(tagValues);
    }

    /** Runs on a user widget that arrived late the page events that have already fired. */
    public static void executeDeferredActions(RFWidget widget)
    {
        Page page = topPage();
        if (page == null)
            return;
        // A copy, so actions that fire more page events don't change the list being walked; the
        // widget gets the events in the order the page first fired them.
        for (String event : new ArrayList<String>(page.mFiredEvents)) {
            for (RFWidget each : RFMLParser.getWidgetTree(widget))
                each.executeMatchingActions(event);
        }
    }

    public static void setInParseView(boolean fInParseView)
    {
        sfInParseView = fInParseView;
    }

    public static boolean inParseView()
    {
        return sfInParseView;
    }

    public static boolean isPageLoaded()
    {
        return sfPageLoaded;
    }

    public static Object getParseWaitObject()
    {
        return sParseWaitObject;
    }

    public static boolean isMapActivity(Activity activity)
    {
        // isInstance, so a subclass of the map activity class counts too.
        return sMapActivityClass != null && sMapActivityClass.isInstance(activity);
    }

    public static void startMapActivity(Activity activity)
    {
        if (sMapActivityClass == null) {
            Log.e(TAG, "a view uses a map but the device has no maps library");
            // The page showPage just pushed for the map view is taken off again, leaving the stack
            // as before the push.
            sViewStack.remove(sViewStack.size() - 1);
            return;
        }
        activity.startActivity(new Intent(activity, sMapActivityClass));
    }

    public String getAppProperty(String name)
    {
        // These two names are answered before the app's property table is consulted.
        if (name.equals(RFConstants.USER_APP_CODE))
            return sAppCode;
        if (name.equals("download-url"))
            return getDownloadUrl(sApp, "");
        return sApp == null ? null : sApp.getProperty(name);
    }

    /**
     * Where a relative location is downloaded from: the app's "download-url", which the system
     * property "viz.server" replaces.
     */
    public static String getDownloadUrl(RFObject object, String url)
    {
        if (url == null)
            return null;
        String lower = url.toLowerCase();
        if (lower.startsWith(RFConstants.HTTP_PREFIX) || lower.startsWith(RFConstants.HTTPS_PREFIX))
            return url;
        // The system property, when set, wins over the app's "download-url".
        String base = System.getProperty("viz.server", sApp == null ? null : sApp.getStringProperty("download-url", null));
        if (base == null)
            return url;
        return base + (url.startsWith("/") ? url.substring(1) : url);
    }

    public static String getUsername()
    {
        return sApp == null ? null : sApp.getStringProperty(RFConstants.AUTH_USERNAME, null);
    }

    public static String getPassword()
    {
        return sApp == null ? null : sApp.getStringProperty(RFConstants.AUTH_PASSWORD, null);
    }

    public static void showDialog(final Activity activity, final int id)
    {
        // Posted to the UI thread, so it can be called from background threads.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.showDialog(id);
            }
        });
    }

    public static void removeDialog(final Activity activity, final int id)
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // dismissed first: removing alone only forgets a dialog on some hosts
                try {
                    // Android throws IllegalArgumentException here when the dialog with this id
                    // was never shown.
                    activity.dismissDialog(id);
                }
                catch (IllegalArgumentException ex) {
                    // not shown
                }
                activity.removeDialog(id);
            }
        });
    }

    public Dialog onCreateDialog(Activity activity, int id)
    {
        // Only the progress dialog is built here; other ids return null.
        if (id == RFConstants.DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.loading));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return null;
    }

    /** Starts an activity for a result that comes back to the requester. */
    public void requestIntentResult(Intent intent, RFIntentResultRequestInterface requester, int requestCode)
    {
        // Registered before starting, so the result always finds its requester.
        sIntentRequests.put(requestCode, requester);
        mActivity.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        // Removed, so each requester receives one result per request.
        RFIntentResultRequestInterface requester = sIntentRequests.remove(requestCode);
        if (requester == null) {
            // the email widgets start the mail app themselves, when their page loads
            Page page = topPage();
            // Only when the page in front belongs to the activity receiving the result.
            if (page != null && page.mActivity == activity && page.mMainWidget != null) {
                for (RFWidget widget : RFMLParser.getWidgetTree(page.mMainWidget)) {
                    if (widget instanceof RFEmailWidget)
                        ((RFEmailWidget)widget).handleActivityResult(requestCode, resultCode, data);
                }
            }
            return;
        }
        // RESULT_OK counts as success; every other code, RESULT_CANCELED included, as cancelled.
        if (resultCode == Activity.RESULT_OK)
            requester.intentRequestSucceeded(data, requestCode, resultCode);
        else
            requester.intentRequestCancelled(data, requestCode, resultCode);
    }

    /** Frees the pictures of the page in front. */
    public static void onLowMemory(Activity activity)
    {
        Page page = topPage();
        if (page != null && page.mMainWidget != null) {
            for (RFWidget widget : RFMLParser.getWidgetTree(page.mMainWidget))
                widget.recycleBitmap();
            // Set only when a page was there to free, so onResume restores only after a real free.
            sfBitmapsFreed = true;
        }
    }

    public void onBackPressed(Activity activity)
    {
        // At the root, Back ends the activity instead of popping.
        if (sViewStack.size() <= 1) {
            activity.finish();
            return;
        }
        popView(activity);
    }

    /** Shows again the views that were above the first one when the state was saved. */
    public void onRestoreInstanceState(Activity activity, Bundle state)
    {
        ArrayList<String> viewIds = state.getStringArrayList(VIEW_STACK_KEY);
        // Restores only when the saved bottom view is the one onCreate just rebuilt;
        // onSaveInstanceState never saves an empty list, so index 0 exists.
        if (viewIds == null || topPage() == null || !viewIds.get(0).equals(topPage().mViewId))
            return;
        try {
            // Starts at 1 because the first view is already shown.
            for (int i = 1; i < viewIds.size(); ++i)
                pushView(activity, viewIds.get(i));
        }
        catch (Exception ex) {
            Utility.LogException(TAG, ex);
        }
    }

    /** Saves the ids of the views the activity shows, the first one at the bottom. */
    public void onSaveInstanceState(Activity activity, Bundle outState)
    {
        ArrayList<String> viewIds = new ArrayList<String>();
        for (Page page : sViewStack) {
            // Only this activity's pages, bottom first.
            if (page.mActivity == activity)
                viewIds.add(page.mViewId);
        }
        if (!viewIds.isEmpty())
            outState.putStringArrayList(VIEW_STACK_KEY, viewIds);
    }

    public void onUserLeaveHint(Activity activity)
    {
        // Paired with onResume, so the foreground event fires once per trip to the background.
        sfInBackground = true;
        fireAppEvent(RFConstants.APP_ENTERED_BACKGROUND);
    }

    public void onPause(Activity activity)
    {
    }

    /** Shows again the pictures that onLowMemory freed, when the app comes back to the front. */
    public void onResume(Activity activity)
    {
        Page page = topPage();
        if (sfBitmapsFreed && page != null && page.mMainWidget != null) {
            // Cleared before restoring, so one free leads to one restore.
            sfBitmapsFreed = false;
            for (RFWidget widget : RFMLParser.getWidgetTree(page.mMainWidget))
                widget.restoreBitmap();
        }
        if (sfInBackground) {
            sfInBackground = false;
            fireAppEvent(RFConstants.APP_ENTERED_FOREGROUND);
        }
    }

    public void onRestart(Activity activity)
    {
        Page page = topPage();
        // Fires only for the page popView handed back from another activity; other restarts fire
        // nothing.
        if (page == null || page != sReturnPage)
            return;
        sReturnPage = null;
        firePageEvent(page, RFConstants.WILL_APPEAR);
        firePageEvent(page, RFConstants.APPEARED);
        firePageEvent(page, RFConstants.PAGE_CHANGED);
    }

    public void onStop(Activity activity)
    {
    }

    /** The app ends with its first activity: the next start reads the markup again. */
    public void onDestroy(Activity activity)
    {
        // Only the activity that owns the bottom page ends the app; destroying any other activity
        // leaves the shared state as it is.
        if (!sViewStack.isEmpty() && sViewStack.get(0).mActivity == activity) {
            sViewStack.clear();
            // The next onCreate then loads the markup again and starts with an empty stack.
            sApp = null;
            // a layout posted but never run would hold back every later one
            sfLayoutPosted = false;
        }
    }

    /** The options menu of the view in front: an item for each "title" of its actions on "menu". */
    public boolean createMenu(Menu menu)
    {
        RFWidget main = getMainWidget();
        if (main == null)
            return false;
        List<String> titles = new ArrayList<String>();
        for (RFAction action : main.getActions()) {
            String title = action.getTagValue(RFConstants.TITLE);
            // A repeated title gives one item; actions without a title are left out.
            if (action.matches(MENU) && title != null && !titles.contains(title)) {
                titles.add(title);
                menu.add(title);
            }
        }
        // False when the view has no menu actions.
        return !titles.isEmpty();
    }

    /** Runs the view's actions on "menu" with the title of the item. */
    public boolean onOptionsItemSelected(Activity activity, MenuItem item)
    {
        RFWidget main = getMainWidget();
        if (main == null)
            return false;
        boolean fHandled = false;
        // A copy, since actions may change the list; every action whose title matches runs, so one
        // item can run several.
        for (RFAction action : new ArrayList<RFAction>(main.getActions())) {
            if (action.matches(MENU) && String.valueOf(item.getTitle()).equals(action.getTagValue(RFConstants.TITLE))) {
                action.execute(main);
                fHandled = true;
            }
        }
        return fHandled;
    }

    public void onConfigurationChanged(Activity activity, Configuration configuration)
    {
        // The new display size is read first, then the page in front is laid out again.
        setDeviceSize(activity);
        layoutImmediate(getMainWidget());
    }
}

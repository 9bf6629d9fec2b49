/*
 * Turns RFML into objects with a SAX handler that keeps two stacks: the open sections, which
 * decide what a new element becomes, and the open objects, which receive its properties, actions
 * and child widgets. Read as the app file with no target view, it collects the app's properties,
 * data providers and actions and records each view's id and file, skipping every view body. With
 * setTargetViewId it reads only that view's body into the root. The lists it fills are read
 * through the getters after saxParse. The static helpers then link shortcode readers to their
 * sources and run the data providers and widgets set to run on load.
 */
package com.dalrilio.viz.parser;

import android.app.Activity;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.RFNavigateAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFMapActivityException;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads RFML. The app file, &lt;rfapp&gt;, holds the app's &lt;properties&gt;, its
 * &lt;datasources&gt; and &lt;actions&gt;, and its &lt;views&gt;: each &lt;view id=".."&gt; either
 * names its own file with "rfml-file" or holds its content inline. A view (or a user widget's file)
 * holds &lt;datasources&gt;, &lt;widgets&gt; and &lt;actions&gt;; its attributes are its properties.
 * A widget or data provider is an element named by its type, its attributes (or
 * &lt;property name=".." value=".."/&gt; children) are its properties, and it may hold
 * &lt;actions&gt; and, for layouts, &lt;widgets&gt;. An &lt;action on="event" type=".."/&gt; keeps
 * its other attributes as its parameters.
 */
public class RFMLParser
{
    protected static final String TAG = "RFMLParser";
    /**
     * Shared by every parser and guarded by the class lock; it counts user widgets still being
     * loaded.
     */
    protected static int sUserWidgetCount = 0;

    protected Activity mActivity;
    protected LoadView mLoadView;
    /**
     * Null means no view is targeted, so every view in an app file is skipped.
     */
    protected String mTargetViewId;

    /**
     * These lists are filled in document order and never cleared, so they keep growing if saxParse
     * is called again.
     */
    protected List<RFDataProvider> mViewDataProviders = new ArrayList<RFDataProvider>();
    protected List<RFDataProvider> mAppDataProviders = new ArrayList<RFDataProvider>();
    protected List<TagValue> mViewProperties = new ArrayList<TagValue>();
    protected List<TagValue> mAppProperties = new ArrayList<TagValue>();
    protected List<RFAction> mAppActions = new ArrayList<RFAction>();
    /** The views of the app file by id, each with its file, or null when it is inline. */
    protected Map<String, String> mViewFiles = new LinkedHashMap<String, String>();
    /**
     * The first view listed, replaced by any later view marked is-root; with several marked, the
     * last one wins.
     */
    protected String mRootViewId;

    public RFMLParser(Activity activity, LoadView loadView)
    {
        mActivity = activity;
        mLoadView = loadView;
    }

    /** Parses only the view of this id when the source is the app file. */
    public void setTargetViewId(String viewId)
    {
        mTargetViewId = viewId;
    }

    public List<RFDataProvider> getViewDataProviders() { return mViewDataProviders; }
    public List<RFDataProvider> getAppDataProviders() { return mAppDataProviders; }
    public List<TagValue> getViewProperties() { return mViewProperties; }
    public List<TagValue> getAppProperties() { return mAppProperties; }
    public List<RFAction> getAppActions() { return mAppActions; }
    public Map<String, String> getViewFiles() { return mViewFiles; }
    public String getRootViewId() { return mRootViewId; }

    /**
     * Parses the source into root: its widgets become root's children. A view that uses a map
     * while the activity is not a map activity stops the parse with an RFMapActivityException
     * inside the SAXParseException.
     */
    public void saxParse(RFWidget root, InputSource source, String sourceName, int depth) throws SAXException, IOException
    {
        try {
            // A fresh handler per call, so its stacks and skip state start empty each time.
            SAXParserFactory.newInstance().newSAXParser().parse(source, new Handler(root));
        }
        catch (javax.xml.parsers.ParserConfigurationException ex) {
            // Wrapped so that callers handle only SAXException and IOException.
            throw new SAXException(ex);
        }
    }

    protected class Handler extends DefaultHandler
    {
        protected final RFWidget mRoot;
        /** The objects being read, innermost first; none while reading the app's own sections. */
        protected final Deque<RFObject> mObjects = new ArrayDeque<RFObject>();
        /**
         * Open section names, innermost first; "object" marks a widget or provider, so its end
         * also pops mObjects.
         */
        protected final Deque<String> mSections = new ArrayDeque<String>();
        /**
         * Set at the rfapp element and never cleared, so data providers read later count as the
         * app's unless they are inside the target view.
         */
        protected boolean mfInApp = false;
        protected boolean mfInTargetView = false;
        protected boolean mfSkipping = false;
        /**
         * Counts the open elements of the skipped subtree, starting at 1 for the skipped element
         * itself.
         */
        protected int mSkipDepth = 0;

        Handler(RFWidget root)
        {
            mRoot = root;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            // qName is used because the default factory is not namespace-aware and may leave
            // localName empty.
            String name = qName;
            if (mfSkipping) {
                // Nested elements of a skipped subtree push nothing, so endElement only has to
                // balance this counter.
                ++mSkipDepth;
                return;
            }
            String section = mSections.isEmpty() ? null : mSections.peek();

            if (name.equals(RFConstants.RFAPP)) {
                mfInApp = true;
                mSections.push(name);
                return;
            }
            if (name.equals(RFConstants.VIEW) && RFConstants.VIEWS.equals(section)) {
                String id = attributes.getValue(RFConstants.ID);
                // getValue gives null when rfml-file is absent, which marks an inline view.
                mViewFiles.put(id, attributes.getValue(RFConstants.RFML_FILE));
                // Example: views a, b (is-root) and c give a, then b, and c leaves it at b.
                if (mRootViewId == null || Utility.getBoolean(attributes.getValue(RFConstants.IS_ROOT)))
                    mRootViewId = id;
                if (id != null && id.equals(mTargetViewId)) {
                    startView(attributes);
                    mfInTargetView = true;
                }
                else {
                    // Any other view, and every view when no target is set, is skipped whole.
                    mfSkipping = true;
                    mSkipDepth = 1;
                }
                return;
            }
            // With no open section, this is the root element of a view file or a user widget file.
            if ((name.equals(RFConstants.VIEW) || name.equals(RFConstants.USER_WIDGET)) && section == null) {
                startView(attributes);
                return;
            }
            if (name.equals(RFConstants.PROPERTY)) {
                addTag(TagValue.parse(attributes.getValue(RFConstants.NAME), attributes.getValue(RFConstants.VALUE)));
                // Pushed so that the property's end pops this entry and not the enclosing section.
                mSections.push(name);
                return;
            }
            if (name.equals("action")) {
                List<TagValue> tags = tagsOf(attributes);
                if (attributes.getValue(RFConstants.ID) != null)
                    tags.add(TagValue.parse(RFConstants.ID, attributes.getValue(RFConstants.ID)));     // the id create_widget gives
                String type = attributes.getValue(RFConstants.TYPE);
                RFAction action = RFConstants.NAVIGATE.equals(type) ? new RFNavigateAction(tags) : new RFAction(tags);
                // No open object means an app-level action; otherwise the innermost widget,
                // provider or view root owns it.
                if (mObjects.isEmpty())
                    mAppActions.add(action);
                else
                    mObjects.peek().addAction(action);
                mSections.push(name);
                return;
            }
            if (name.equals(RFConstants.VIEWS) || name.equals(RFConstants.WIDGETS) || name.equals(RFConstants.DATA_SOURCES) || name.equals(RFConstants.ACTIONS) || name.equals(RFConstants.PROPERTIES)) {
                // The app's own sections are read into the app lists only without a target view;
                // views is still entered so that the target can be found.
                if (mTargetViewId != null && mObjects.isEmpty() && !name.equals(RFConstants.VIEWS)) {
                    // the app's own sections were read with the app file
                    mfSkipping = true;
                    mSkipDepth = 1;
                    return;
                }
                mSections.push(name);
                return;
            }
            if (RFConstants.DATA_SOURCES.equals(section)) {
                RFDataProvider provider = RFObjectFactory.createDataProvider(mActivity, name);
                // An unknown element name aborts the whole parse.
                if (provider == null)
                    throw new SAXException("unknown data provider " + name);
                // The id is set on its own because tagsOf leaves it out.
                provider.setId(attributes.getValue(RFConstants.ID));
                provider.setTagValues(tagsOf(attributes));
                // Example: an rfapp data source outside the target view is the app's; one inside
                // the target view or in a plain view file is the view's.
                if (mfInApp && !mfInTargetView)
                    mAppDataProviders.add(provider);
                else
                    mViewDataProviders.add(provider);
                mObjects.push(provider);
                mSections.push("object");
                return;
            }
            if (RFConstants.WIDGETS.equals(section)) {
                RFWidget widget = RFObjectFactory.createWidget(mActivity, name);
                if (widget == null)
                    throw new SAXException("unknown widget " + name);
                widget.setId(attributes.getValue(RFConstants.ID));
                // The widget joins the innermost open object, which is cast to RFLayoutWidget, so
                // a widgets section must sit in the view root or in a layout.
                for (TagValue tag : tagsOf(attributes))
                    widget.addTagValue(tag);
                ((RFLayoutWidget)mObjects.peek()).addSubwidget(widget);
                // Pushed together with an object section, so nested properties, actions and
                // widgets go to this widget until its end.
                mObjects.push(widget);
                mSections.push("object");
                return;
            }
            // Any other element, including one outside a known section, aborts the parse.
            throw new SAXException("unexpected element " + name);
        }

        protected void startView(Attributes attributes) throws SAXException
        {
            // The map exception travels inside the SAXParseException, so callers can tell this
            // case apart from malformed RFML.
            if (Utility.getBoolean(attributes.getValue(RFConstants.USES_MAP)) && !LoadView.isMapActivity(mActivity))
                throw new SAXParseException("map view", null, new RFMapActivityException("the view uses a map"));
            mViewProperties.addAll(tagsOf(attributes));
            // The root stays on the stack until the view's end, so top-level widgets, actions and
            // properties go to it.
            mObjects.push(mRoot);
            mSections.push(RFConstants.VIEW);
        }

        protected void addTag(TagValue tag)
        {
            // The innermost object decides the target: none means the app, the root means the
            // view, anything else means that widget or provider.
            if (mObjects.isEmpty())
                mAppProperties.add(tag);
            else if (mObjects.peek() == mRoot)
                mViewProperties.add(tag);
            else
                mObjects.peek().addTagValue(tag);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            if (mfSkipping) {
                // Reaching 0 means the skipped element's own end has been consumed.
                if (--mSkipDepth == 0)
                    mfSkipping = false;
                return;
            }
            String section = mSections.pop();
            // Only object and view sections own an entry in mObjects.
            if (section.equals("object") || section.equals(RFConstants.VIEW))
                mObjects.pop();
            // Leaving the view sends later data providers of the app file back to the app list.
            if (section.equals(RFConstants.VIEW))
                mfInTargetView = false;
        }
    }

    protected static List<TagValue> tagsOf(Attributes attributes)
    {
        List<TagValue> tags = new ArrayList<TagValue>();
        for (int i = 0; i < attributes.getLength(); ++i) {
            String name = attributes.getQName(i);
            // The id is left out; callers set it with setId or add it back themselves.
            if (!name.equals(RFConstants.ID))
                tags.add(TagValue.parse(name, attributes.getValue(i)));
        }
        return tags;
    }

    /** The widget and every widget inside it. */
    public static List<RFWidget> getWidgetTree(RFWidget root)
    {
        List<RFWidget> widgets = new ArrayList<RFWidget>();
        widgets.add(root);
        // The size is read on each pass, so appended children extend the walk: root with A and B,
        // and A with C, gives root, A, B, C.
        for (int i = 0; i < widgets.size(); ++i) {
            for (RFWidget child : widgets.get(i).getSubwidgets())
                widgets.add(child);
        }
        return widgets;
    }

    public static synchronized void incrementUserWidgetCount()
    {
        ++sUserWidgetCount;
    }

    /** When the last user widget has arrived the page is laid out again. */
    public static synchronized void decrementUserWidgetCount(Activity activity)
    {
        // Clamped at zero so that surplus decrements leave the count at zero.
        if (--sUserWidgetCount <= 0) {
            sUserWidgetCount = 0;
            LoadView.requestLayout();
        }
    }

    /** Makes each object that a shortcode names update the widgets and data providers reading it. */
    public static void setReferencesForAllShortcodes(RFWidget root)
    {
        RFSandbox sandbox = root.getSandbox(false);
        // The readers are every widget in the tree plus each data provider whose mfImported flag
        // is clear.
        List<RFObject> readers = new ArrayList<RFObject>(getWidgetTree(root));
        java.util.Iterator<RFSandbox.DataProviderImported> iter = sandbox.getDataProviderIterator();
        while (iter.hasNext()) {
            RFSandbox.DataProviderImported entry = iter.next();
            if (!entry.mfImported)
                readers.add(entry.mRFDataProvider);
        }
        for (RFObject reader : readers) {
            RFSandbox scope = reader.getSandbox(true);
            for (TagValue tag : reader.getTagValues()) {
                if (tag.mValueExpr == null)
                    continue;
                for (String id : tag.mValueExpr.getReferencedIds()) {
                    // Each id is looked up in the reader's own scope, data providers before
                    // widgets, so a provider wins an id it shares with a widget.
                    RFObject source = scope.getDataProviderById(id);
                    if (source == null)
                        source = scope.findWidgetById(id);
                    // A reader that names itself is not made its own child.
                    if (source != null && source != reader)
                        source.addNotifyChild(reader);
                }
            }
        }
    }

    public static void executeDataProviderList(List<RFDataProvider> providers)
    {
        // A null list does nothing.
        if (providers == null)
            return;
        for (RFDataProvider provider : providers) {
            try {
                // Each provider is updated, then run as its own caller when it is set to run on
                // load.
                provider.update();
                if (provider.executeOnLoad())
                    provider.execute(provider);
            }
            catch (Exception ex) {
                // A failure is logged and the next provider still runs.
                Utility.LogException(TAG, ex);
            }
        }
    }

    public static void executeOnLoadWidgets(RFWidget root)
    {
        // Widgets run in breadth-first tree order, root first; a failing one is logged and the
        // rest still run.
        for (RFWidget widget : getWidgetTree(root)) {
            try {
                if (widget.executeOnLoad())
                    widget.execute(widget);
            }
            catch (Exception ex) {
                Utility.LogException(TAG, ex);
            }
        }
    }
}

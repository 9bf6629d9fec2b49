package com.dalrilio.viz;

import android.app.Activity;
import android.os.Looper;

import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFUserWidget;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of everything the markup creates, widgets and data providers: an id, the tags given in the
 * markup, the actions tied to events and the objects whose shortcodes read this one.
 */
public abstract class RFObject extends RFPropertiesImpl
{
    protected static final String TAG = "RFObject";

    protected Activity mActivity;
    protected String mName;
    protected String mId;
    protected List<TagValue> mTagValues = new ArrayList<TagValue>();
    protected List<RFAction> mActionList = new ArrayList<RFAction>();
    protected List<RFObject> mNotifyChildList = new ArrayList<RFObject>();
    /** The scope of the page this object was made for. */
    protected RFSandbox mPageSandbox;

    public RFObject(Activity activity, String name)
    {
        mActivity = activity;
        mName = name;
        // The sandbox is taken at construction, so an object made while a page is parsed belongs
        // to that page even when it is used later.
        mPageSandbox = LoadView.getCurrentSandbox();
    }

    public String getName()
    {
        return mName;
    }

    public String getId()
    {
        return mId;
    }

    public void setId(String id)
    {
        mId = id;
    }

    public List<TagValue> getTagValues()
    {
        return mTagValues;
    }

    public void setTagValues(List<TagValue> tagValues)
    {
        mTagValues = tagValues;
    }

    /**
     * Adds a tag, or replaces the one with the same name, so that it holds on the next update; a
     * plain value (no shortcodes to evaluate) can be read at once.
     */
    public void addTagValue(TagValue tagValue)
    {
        // A tag with the same name is replaced in place, which keeps the order.
        TagValue old = TagValue.find(tagValue.mTag, mTagValues);
        if (old != null)
            mTagValues.set(mTagValues.indexOf(old), tagValue);
        else
            mTagValues.add(tagValue);
        // A tag holding an expression is only stored here, and its property is set when it is
        // evaluated.
        if (tagValue.mValueExpr == null)
            setStringProperty(tagValue.mTag, tagValue.mValue);
    }

    public List<RFAction> getActions()
    {
        return mActionList;
    }

    public void addAction(RFAction action)
    {
        mActionList.add(action);
    }

    public void addNotifyChild(RFObject dependent)
    {
        if (!mNotifyChildList.contains(dependent))
            mNotifyChildList.add(dependent);
    }

    public Activity getActivity()
    {
        return mActivity;
    }

    public LoadView getLoadView()
    {
        return ((RFActivityInterface)mActivity).getLoadView();
    }

    public RFObject getParent()
    {
        return null;
    }

    public RFUserWidget findParentUserWidget(boolean fCallerScope)
    {
        return null;
    }

    /** The scope ids are looked up in: the enclosing user widget's, or the page's. */
    public RFSandbox getSandbox(boolean fCallerScope)
    {
        // The nearest enclosing user widget's scope wins over the page's.
        RFUserWidget userWidget = findParentUserWidget(fCallerScope);
        return userWidget != null ? userWidget.getSandbox() : mPageSandbox;
    }

    /**
     * Applies the tags this class handles and returns the others. Here the shortcodes are
     * evaluated; subclasses call this first and then take their own tags from the result.
     */
    protected List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox sandbox) throws RFShortcodeException
    {
        // Subclasses chain through this: each applies its own tags and passes on the rest, which
        // set then stores.
        return TagValue.evaluateList(this, tagValues, sandbox);
    }

    /** Writes the current values of the tags this class handles and returns the others. */
    protected List<TagValue> getPropertiesInternal(List<TagValue> tagValues)
    {
        return tagValues;
    }

    /** Keeps the tags no class handled in the property table. */
    protected List<TagValue> set(List<TagValue> tagValues)
    {
        for (TagValue tagValue : tagValues)
            setStringProperty(tagValue.mTag, tagValue.mValue);
        return tagValues;
    }

    protected List<TagValue> get(List<TagValue> tagValues)
    {
        for (TagValue tagValue : tagValues) {
            // Names not in the table keep the value they came with.
            Property property = mPropertyTable.get(tagValue.mTag);
            if (property != null)
                tagValue.mValue = property.toString();
        }
        return tagValues;
    }

    public List<TagValue> setProperties(List<TagValue> tagValues, RFSandbox sandbox)
    {
        try {
            return set(setPropertiesInternal(tagValues, sandbox));
        }
        catch (RFShortcodeException ex) {
            // On a shortcode error nothing is stored, and the tags come back unchanged.
            Utility.LogException(TAG, ex);
            return tagValues;
        }
    }

    /** Sets one property, keeps it for later updates and updates the objects that read it. */
    public void setProperty(String name, String value)
    {
        // The value is stored as a tag first, so a later update keeps it instead of the markup's
        // value.
        TagValue tagValue = new TagValue(name, value);
        addTagValue(tagValue);
        List<TagValue> tagValues = new ArrayList<TagValue>();
        tagValues.add(tagValue);
        setProperties(tagValues, getSandbox(true));
        updateDependentTargets();
    }

    public String getProperty(String name)
    {
        List<TagValue> tagValues = new ArrayList<TagValue>();
        TagValue tagValue = new TagValue(name, null);
        tagValues.add(tagValue);
        get(getPropertiesInternal(tagValues));
        // This is null when neither a subclass nor the property table knows the name.
        return tagValue.mValue;
    }

    /** Evaluates the markup's tags again and applies them. */
    public void update()
    {
        setProperties(getTagValues(), getSandbox(true));
    }

    /** Updates the objects that read this one; those that load by themselves (a data provider) load again. */
    public void updateDependentTargets()
    {
        // This iterates a copy, since an update can add dependents. A failing execute is logged,
        // and the other targets still run.
        for (RFObject target : new ArrayList<RFObject>(mNotifyChildList)) {
            target.update();
            try {
                if (target.autoExecute(target.getTagValues()))
                    target.execute(target);
            }
            catch (Exception ex) {
                Utility.LogException(TAG, ex);
            }
        }
    }

    public boolean autoExecute(List<TagValue> tagValues)
    {
        return false;
    }

    public boolean execute(RFObject caller) throws Exception
    {
        return false;
    }

    public boolean executeOnLoad()
    {
        return false;
    }

    /**
     * Runs a function named by an action; false when this object has no such function. Here
     * "load_datasource": the parameters become the object's properties (such as a new
     * "data-location") and it loads again, which updates the objects that read it.
     */
    public boolean applyFunction(String name, RFPropertiesImpl params) throws Exception
    {
        if (name.equals(RFConstants.LOAD_DATASOURCE)) {
            List<TagValue> tagValues = new ArrayList<TagValue>();
            for (java.util.Map.Entry<String, Property> entry : params.entrySet()) {
                TagValue tagValue = new TagValue(entry.getKey(), entry.getValue().toString());
                // The parameters become tags too, so they survive later updates.
                addTagValue(tagValue);
                tagValues.add(tagValue);
            }
            setProperties(tagValues, getSandbox(true));
            return execute(this);
        }
        return false;
    }

    public int countMatchingActions(String when)
    {
        int count = 0;
        for (RFAction action : mActionList) {
            if (action.matches(when))
                ++count;
        }
        return count;
    }

    /** Runs the actions tied to the event, on the UI thread. */
    public void executeMatchingActions(final String when)
    {
        // Off the UI thread the call repeats itself on it, so actions always run on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    executeMatchingActions(when);
                }
            });
            return;
        }
        // A copy is iterated, since an action may add actions.
        for (RFAction action : new ArrayList<RFAction>(mActionList)) {
            if (action.matches(when))
                action.execute(this);
        }
    }

    public InputStream openAsset(String path)
    {
        try {
            // Asset paths are relative, so a leading slash is dropped. A missing asset gives null.
            return mActivity.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
        }
        catch (IOException ex) {
            return null;
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "(" + mId + ")";
    }
}

package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.listeners.RFGestureListener;
import com.dalrilio.viz.listeners.WidgetOnTouchListener;
import com.dalrilio.viz.parser.RFMLParser;
import com.dalrilio.viz.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the widgets: a markup object shown by an Android view, laid out by its parent layout
 * widget in design units.
 */
public class RFWidget extends RFObject
{
    protected View mView;
    protected RFObject mParent;
    protected View.OnTouchListener mOnTouchListener;
    public GestureDetector mGestureDetector;
    protected CGRect mFrame = new CGRect(0, 0, 0, 0);
    /**
     * Set by layout tags and cleared by applyLayout.
     */
    protected boolean fNeedsLayout = true;
    protected boolean mVisible = true;
    protected RFLayoutInfo layoutInfo = new RFLayoutInfo();
    protected List<TagValue> mDefaultTagValues = new ArrayList<TagValue>();
    protected int mBackgroundColor = 0;
    protected boolean mNotifyParentOfLayoutChanges = true;
    protected boolean mfIsRequired = false;
    protected int mActionWaitCount = 0;
    protected boolean mfUpdating = false;

    public RFWidget(Activity activity, String name)
    {
        super(activity, name);
    }

    public RFWidget(Activity activity, boolean fAssignTagValues, String name)
    {
        super(activity, name);
    }

    public View getView()
    {
        return mView;
    }

    @Override
    public RFObject getParent()
    {
        return mParent;
    }

    public void setParent(RFObject parent)
    {
        mParent = parent;
    }

    @Override
    public RFUserWidget findParentUserWidget(boolean fCallerScope)
    {
        // A user widget asking for its own scope gets itself. Otherwise the search starts at the
        // parent.
        RFObject object = (fCallerScope || !(this instanceof RFUserWidget)) ? getParent() : this;
        while (object != null && !(object instanceof RFUserWidget))
            object = object.getParent();
        return (RFUserWidget)object;
    }

    /** The markup's tags after the widget's defaults, so the markup wins. */
    @Override
    public List<TagValue> getTagValues()
    {
        if (mDefaultTagValues.isEmpty())
            return mTagValues;
        List<TagValue> tagValues = new ArrayList<TagValue>(mDefaultTagValues);
        tagValues.addAll(mTagValues);
        return tagValues;
    }

    public void init()
    {
    }

    /** Builds the widget's view; a widget with no view leaves mView null. */
    public void createView(Context context)
    {
    }

    /** Builds the view, registers the widget in its scope and applies its properties. */
    public void realizeView(Context context)
    {
        // The view is made once. Realizing again keeps it and applies the tags again.
        if (mView == null)
            createView(context);
        RFSandbox sandbox = getSandbox(true);
        if (sandbox != null)
            sandbox.addWidget(this);
        // The listener needs the view, so it is set after createView.
        setOnTouchListener();
        setProperties(getTagValues(), sandbox);
    }

    /** Sets the touch listener, and the detector that finds the swipes of a widget listening for them. */
    public void setOnTouchListener()
    {
        if (mView != null) {
            mOnTouchListener = new WidgetOnTouchListener();
            setOnTouchListener(mOnTouchListener);
            mGestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                {
                    // A fling can arrive without its down event. Such a fling is not taken as a
                    // swipe.
                    if (e1 == null)
                        return false;
                    int orientation = RFGestureListener.detectSwipe(e1, e2, velocityX, velocityY);
                    // 0 means the fling was no swipe.
                    if (orientation == 0)
                        return false;
                    RFGestureListener.reportSwipeToListener(orientation, RFWidget.this);
                    return true;
                }
            });
        }
    }

    public void setOnTouchListener(View.OnTouchListener listener)
    {
        if (mView != null)
            mView.setOnTouchListener(listener);
    }

    /** A copy with the same tags, id and actions, to be realized anew. */
    public RFWidget copy() throws RFShortcodeException
    {
        RFWidget that = RFObjectFactory.createWidget(mActivity, getName());
        that.setTagValues(TagValue.copy(mTagValues));
        that.setId(getId());
        // The copy shares the action list with this widget. Its view is left to realizeView.
        that.mActionList = mActionList;
        // The copy has the same parent until a layout adds it as a child.
        that.mParent = mParent;
        return that;
    }

    @Override
    protected List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox sandbox) throws RFShortcodeException
    {
        List<TagValue> unprocessed = new ArrayList<TagValue>();
        for (TagValue tagValue : super.setPropertiesInternal(tagValues, sandbox)) {
            String tag = tagValue.mTag;
            if (isLayoutTag(tag)) {
                layoutInfo.put(tag, tagValue.mValue);
                fNeedsLayout = true;
                // The value is also kept as a string property, so it can be read back by name.
                setStringProperty(tag, tagValue.mValue);
            }
            else if (tag.equals("visible")) {
                mVisible = Utility.getBoolean(tagValue.mValue);
                if (mView != null)
                    applyVisibility(mView, mVisible);
                setStringProperty(tag, tagValue.mValue);
            }
            else if (tag.equals("background-color") && tagValue.mValue != null) {
                mBackgroundColor = Utility.getColorHexValue(tagValue.mValue);
                // Without a view, the color is only kept in mBackgroundColor.
                applyBackgroundColor(mBackgroundColor);
                setStringProperty(tag, tagValue.mValue);
            }
            else if (tag.equals("alpha") && tagValue.mValue != null) {
                applyAlphaToView(Utility.parseFloat(tagValue.mValue));
                setStringProperty(tag, tagValue.mValue);
            }
            else if (tag.equals("required")) {
                mfIsRequired = Utility.getBoolean(tagValue.mValue);
                setStringProperty(tag, tagValue.mValue);
            }
            else {
                unprocessed.add(tagValue);
            }
        }
        return unprocessed;
    }

    static boolean isLayoutTag(String tag)
    {
        // "padding" and each "*-padding" match the endsWith test, and "margin" as well as each
        // "*-margin" are layout tags.
        return tag.equals("left-position") || tag.equals("top-position") || tag.equals("width") || tag.equals("height")
                || tag.endsWith("-margin") || tag.equals("margin") || tag.endsWith("padding")
                || tag.equals("layout-type") || tag.equals("layout-flow")
                || tag.equals("vertical-alignment") || tag.equals("horizontal-alignment");
    }

    public void applyVisibility(View view, boolean fVisible)
    {
        view.setVisibility(fVisible ? View.VISIBLE : View.GONE);
    }

    public void applyBackgroundColor(int color)
    {
        if (mView != null)
            mView.setBackgroundColor(color);
    }

    /** Applies an alpha from 0 to 1 and returns it as a pixel alpha from 0 to 255. */
    public int applyAlphaToView(float alpha)
    {
        if (mView != null)
            applyAlphaToView(mView, alpha);
        // For example, 0.5 gives 127, since 127.5 truncates.
        return (int)(255 * alpha);
    }

    public static void applyAlphaToView(View view, float alpha)
    {
        view.setAlpha(alpha);
    }

    public boolean supportsDirectAlpha()
    {
        return true;
    }

    /** Draws what the widget adds behind its children; the views draw themselves. */
    public void draw(Canvas canvas)
    {
    }

    public CGRect getFrame()
    {
        return mFrame;
    }

    public void setFrame(CGRect frame)
    {
        mFrame = frame;
        setPaddingFromFrame(frame, null);
    }

    /** Sets the padding in device pixels from the frame; only widgets that pad their view use it. */
    protected void setPaddingFromFrame(CGRect frame, CGRect contentBounds)
    {
    }

    /** The size the widget wants inside requestedSize, in design units. */
    public CGSize getPreferredSizeForLayoutSize(CGSize requestedSize)
    {
        if (mView == null)
            return new CGSize(0, 0);
        CGSize deviceSize = requestedSize.sizeToDevice();
        mView.forceLayout();        // the view takes up the widget's current state when measured
        // AT_MOST lets the view come out smaller than the room given. Its measure is turned back
        // into design units.
        mView.measure(MeasureSpec.makeMeasureSpec((int)deviceSize.width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec((int)deviceSize.height, MeasureSpec.AT_MOST));
        return new CGSize(mView.getMeasuredWidth(), mView.getMeasuredHeight()).sizeFromDevice();
    }

    /** Places the view at the widget's frame. */
    public void applyLayout()
    {
        if (mView != null) {
            CGRect deviceFrame = mFrame.sizeToDevice();
            int left = (int)deviceFrame.origin.x;
            int top = (int)deviceFrame.origin.y;
            // The right and bottom edges come from origin plus size before truncating. With origin
            // 10.6 and width 20.7, left is 10 and right is 31, so neighbouring frames meet without
            // a gap.
            int right = (int)(deviceFrame.origin.x + deviceFrame.size.width);
            int bottom = (int)(deviceFrame.origin.y + deviceFrame.size.height);
            // measured again even at the same size, so a view takes up content changed since
            mView.forceLayout();
            mView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            mView.layout(left, top, right, bottom);
        }
        // This is cleared even when there is no view.
        fNeedsLayout = false;
    }

    /**
     * Evaluates the tags again and passes the change on to the objects that read this widget; a
     * widget already passing one on (shortcodes that read each other) does not again.
     */
    @Override
    public void update()
    {
        super.update();
        // Tags are still evaluated on a nested update; only the passing on is skipped.
        if (mfUpdating)
            return;
        mfUpdating = true;
        try {
            updateDependentTargets();
        }
        finally {
            // The flag is cleared even if passing the update on throws, so later updates still go
            // out.
            mfUpdating = false;
        }
    }

    /** Lays the page out again, for a change in the widget's content or size. */
    public void refreshAncestorList(List<TagValue> tagValues)
    {
        LoadView.requestLayout();
    }

    public boolean handlesEvents()
    {
        return false;
    }

    public boolean willScroll(int dx, int dy)
    {
        return false;
    }

    public boolean isListeningForSwipeGestures()
    {
        return getBooleanProperty("enable-swipe", false);
    }

    public RFWidget[] getSubwidgets()
    {
        return new RFWidget[0];
    }

    public boolean hasActionsInHierarchy(String when)
    {
        return getWidgetInHierarchyWithActions(when) != null;
    }

    /** This widget or the nearest ancestor with actions for the event. */
    public RFWidget getWidgetInHierarchyWithActions(String when)
    {
        // The walk stops at the first parent that is not a widget. Only the nearest widget with
        // matching actions counts, and the levels are never merged.
        for (RFObject object = this; object instanceof RFWidget; object = object.getParent()) {
            if (object.countMatchingActions(when) > 0)
                return (RFWidget)object;
        }
        return null;
    }

    public List<RFAction> getActionsInHierarchy(String when)
    {
        List<RFAction> actions = new ArrayList<RFAction>();
        RFWidget owner = getWidgetInHierarchyWithActions(when);
        if (owner != null) {
            for (RFAction action : owner.getActions()) {
                if (action.matches(when))
                    actions.add(action);
            }
        }
        return actions;
    }

    public void executeActions(List<RFAction> actions)
    {
        for (RFAction action : actions)
            action.execute(this);
    }

    /**
     * The functions every widget has, before its own: "delete_widget" takes the widget and the
     * widgets inside it off the screen and out of their scope.
     */
    @Override
    public boolean applyFunction(String name, RFPropertiesImpl params) throws Exception
    {
        if (name.equals(RFConstants.DELETE_WIDGET)) {
            // The widget leaves its parent's list and view only when the parent is a layout
            // widget.
            if (mParent instanceof RFLayoutWidget)
                ((RFLayoutWidget)mParent).removeSubview(this);
            // Each widget in the tree is removed from its own sandbox, so widgets in nested scopes
            // go too.
            for (RFWidget widget : RFMLParser.getWidgetTree(this)) {
                RFSandbox sandbox = widget.getSandbox(true);
                if (sandbox != null)
                    sandbox.removeWidget(widget);
            }
            return true;
        }
        return super.applyFunction(name, params);
    }

    public int getActionWaitCount()
    {
        return mActionWaitCount;
    }

    public String getFormValue()
    {
        return null;
    }

    public boolean isFormValueValid()
    {
        return true;
    }

    public void retainValue()
    {
    }

    public void recycleBitmap()
    {
    }

    public void restoreBitmap()
    {
    }

    public RFDataProvider findDataProviderById(String id)
    {
        RFSandbox sandbox = getSandbox(false);
        // Without a sandbox the result is null.
        return sandbox == null ? null : sandbox.getDataProviderById(id);
    }

    public String getAssetPrefix()
    {
        return "";
    }

    public String getAssetPath(String path)
    {
        // A leading slash is dropped, so "/img/a.png" becomes the prefix plus "img/a.png".
        return getAssetPrefix() + (path.startsWith("/") ? path.substring(1) : path);
    }

    public String getDownloadPrefix()
    {
        return LoadView.getDownloadUrl(this, "");
    }

    public Bitmap decodeAsset(String name, CGSize size) throws IOException
    {
        InputStream input = mActivity.getAssets().open(getAssetPath(name));
        try {
            return decodeStream(input, 0, size);
        }
        finally {
            // The stream is closed even when decoding throws.
            input.close();
        }
    }

    /** Decodes a picture and gives its size in design units through size. */
    public Bitmap decodeStream(InputStream input, int contentLength, CGSize size)
    {
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        // BitmapFactory returns null for data it cannot decode, and size is then left unchanged.
        if (bitmap != null && size != null) {
            size.width = CGSize.widthFromDevice(bitmap.getWidth());
            size.height = CGSize.heightFromDevice(bitmap.getHeight());
        }
        return bitmap;
    }

    public Bitmap getImageFromEmbeddedAsset(ImageView imageView, String name, CGSize size)
    {
        try {
            Bitmap bitmap = decodeAsset(name, size);
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            return bitmap;
        }
        catch (IOException ex) {
            // A missing asset gives null and leaves the image view as it was.
            return null;
        }
    }
}

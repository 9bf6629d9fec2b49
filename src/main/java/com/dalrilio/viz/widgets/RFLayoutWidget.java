/*
 * Keeps its child widgets in an ordered list and realizes each child's view after its own, then
 * places them in design units. layoutSubwidgets does the placing: with fApply false it only
 * measures, which getPreferredSizeForLayoutSize uses when no height is set, and from applyLayout
 * it sets every visible child's frame and recurses into it. "create_widget" builds, realizes and
 * attaches a child at run time, and the inherited "delete_widget" detaches it through
 * removeSubview. Zoom tags go to the RFLayout view, which also gets the content size for
 * scrolling.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.parser.RFMLParser;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A widget that holds other widgets and lays them out: at their "left-position" and
 * "top-position" ("layout-type" absolute, the default), or one after another along "layout-flow"
 * (vertical or horizontal) with their margins and alignment.
 */
public class RFLayoutWidget extends RFWidget implements RFWidgetContainer
{
    public static final float FLT_MAX = Float.MAX_VALUE;

    /**
     * Children in markup order, which is the order of layout and flow; addSubwidget keeps it free
     * of duplicates.
     */
    protected List<RFWidget> mSubwidgets = new ArrayList<RFWidget>();
    protected boolean mfUserWidget = false;

    public RFLayoutWidget(Activity activity, boolean fAssignTagValues, String name)
    {
        super(activity, fAssignTagValues, name);
    }

    public void setUserWidget(boolean fUserWidget)
    {
        mfUserWidget = fUserWidget;
    }

    @Override
    public void createView(Context context)
    {
        // getScrollingLayout and applyLayout cast mView to RFLayout, so a subclass that builds
        // another view must override them too.
        mView = new RFLayout(this, context, false);
    }

    /** New content (a user widget's download) takes the tags given again, over its own. */
    @Override
    public void refreshAncestorList(List<TagValue> tagValues)
    {
        // The tags are applied before super asks for a new page layout, so the layout pass sees
        // the new settings.
        setProperties(tagValues, getSandbox(true));
        super.refreshAncestorList(tagValues);
    }

    @Override
    public void realizeView(Context context)
    {
        // super runs first so mView exists before any child view is added to it; each child is
        // realized before addSubview so it has a view to add.
        super.realizeView(context);
        for (RFWidget child : getSubwidgets()) {
            child.realizeView(context);
            addSubview(child);
        }
    }

    /** Adds a child widget, as the parser reads it. */
    public void addSubwidget(RFWidget child)
    {
        // The parent is set even when the child is already listed, so adding it again only
        // repoints its parent.
        child.setParent(this);
        if (!mSubwidgets.contains(child))
            mSubwidgets.add(child);
    }

    /** Adds a child widget and shows its view in this layout. */
    public void addSubview(RFWidget child)
    {
        addSubwidget(child);
        View childView = child.getView();
        // A view already in a group is skipped, since ViewGroup.addView throws for a child that
        // has a parent.
        if (childView != null && mView != null && childView.getParent() == null)
            ((ViewGroup)mView).addView(childView);
    }

    public void removeSubview(RFWidget child)
    {
        mSubwidgets.remove(child);
        if (child.getView() != null && mView != null)
            ((ViewGroup)mView).removeView(child.getView());
    }

    @Override
    public RFWidget[] getSubwidgets()
    {
        // A fresh array, so callers may add or remove children while they iterate over it.
        return mSubwidgets.toArray(new RFWidget[mSubwidgets.size()]);
    }

    @Override
    public RFWidget copy() throws RFShortcodeException
    {
        // Child copies are added through addSubwidget, which points their parent at the copy
        // rather than at this layout.
        RFLayoutWidget that = (RFLayoutWidget)super.copy();
        for (RFWidget child : mSubwidgets)
            that.addSubwidget(child.copy());
        return that;
    }

    /**
     * "create_widget" adds a widget to this layout: "widget" names its type as in the markup,
     * "id" its id, and the other parameters are its properties.
     */
    @Override
    public boolean applyFunction(String name, RFPropertiesImpl params) throws Exception
    {
        // The base widget's functions, such as "delete_widget", come first.
        if (super.applyFunction(name, params))
            return true;
        if (!name.equals(RFConstants.CREATE_WIDGET))
            return false;
        String type = params.getStringProperty(RFConstants.WIDGET, null);
        RFWidget widget = type == null ? null : RFObjectFactory.createWidget(mActivity, type);
        if (widget == null)
            throw new RFActionException("create_widget: unknown widget " + type);
        widget.setId(params.getStringProperty(RFConstants.ID, null));
        for (Map.Entry<String, RFPropertiesImpl.Property> entry : params.entrySet()) {
            if (!entry.getKey().equals(RFConstants.WIDGET) && !entry.getKey().equals(RFConstants.ID))
                widget.addTagValue(new TagValue(entry.getKey(), entry.getValue().toString()));
        }
        // Attached before realizeView so the new widget is realized at its place in the tree;
        // addSubview then only adds the view, as the widget is already listed.
        addSubwidget(widget);
        widget.realizeView(mActivity);
        addSubview(widget);
        // List widgets in the new subtree are registered with their providers before the on-load
        // actions run.
        RFDataWidget.addReferences(widget);
        RFMLParser.executeOnLoadWidgets(widget);
        return true;
    }

    /** Gives the layout view the zoom limits; setting any of the zoom tags starts again from no zoom. */
    @Override
    protected List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox sandbox) throws RFShortcodeException
    {
        // Only the tags the base classes left unhandled are checked here.
        List<TagValue> unprocessed = super.setPropertiesInternal(tagValues, sandbox);
        RFLayout layout = getScrollingLayout();
        // Null while the view is not yet built.
        if (layout == null)
            return unprocessed;
        boolean fZoomChanged = false;
        for (TagValue tagValue : unprocessed) {
            if (tagValue.mTag.equals(RFConstants.MIN_ZOOM) && tagValue.mValue != null) {
                layout.setMinZoom(Utility.parseFloat(tagValue.mValue));
                fZoomChanged = true;
            }
            else if (tagValue.mTag.equals(RFConstants.MAX_ZOOM) && tagValue.mValue != null) {
                layout.setMaxZoom(Utility.parseFloat(tagValue.mValue));
                fZoomChanged = true;
            }
            else if (tagValue.mTag.equals(RFConstants.ENABLE_ZOOM)) {
                fZoomChanged = true;
            }
        }
        // Any zoom tag, even a bare "enable-zoom", sets the scale back to 1.
        if (fZoomChanged)
            layout.resetZoomScale(1.0f);
        return unprocessed;
    }

    public RFLayout getScrollingLayout()
    {
        return (RFLayout)mView;
    }

    /** The area the children's views cover, in this layout's pixels. */
    public Rect getChildExtents()
    {
        // Rect.union on an empty rect takes the given one, so the first visible child sets the
        // start; with none the result stays empty.
        Rect extents = new Rect();
        for (RFWidget child : mSubwidgets) {
            View childView = child.getView();
            if (childView != null && childView.getVisibility() == View.VISIBLE)
                extents.union(childView.getLeft(), childView.getTop(), childView.getRight(), childView.getBottom());
        }
        return extents;
    }

    @Override
    public CGSize getPreferredSizeForLayoutSize(CGSize requestedSize)
    {
        float width = layoutInfo.widthIsDefined() ? layoutInfo.getSizeSetting("width", requestedSize.width, 0) : requestedSize.width;
        if (layoutInfo.heightIsDefined())
            return new CGSize(width, layoutInfo.getSizeSetting("height", requestedSize.height, 0));
        // the height follows the content
        CGSize content = layoutSubwidgets(new CGSize(width, requestedSize.height), false);
        // content.height already counts the top padding through each child's y, so only the bottom
        // padding is added: top padding 10 and one 50-high child give 60, then 65 with a bottom
        // padding of 5.
        return new CGSize(width, content.height + layoutInfo.bottomPadding);
    }

    @Override
    public void applyLayout()
    {
        super.applyLayout();
        if (mView != null) {
            // Children are laid out inside the frame; their extent becomes the scrollable content
            // size.
            CGSize content = layoutSubwidgets(mFrame.size, true);
            RFLayout layout = (RFLayout)mView;
            layout.setContentSize(content);
            layout.setEnableVerticalScroll(getBooleanProperty("enable-vertical-scroll", true));
            layout.setEnableHorizontalScroll(getBooleanProperty("enable-horizontal-scroll", true));
        }
    }

    /**
     * Places the visible children inside size and returns the extent they cover. Only when fApply
     * are their frames set and their views laid out.
     */
    protected CGSize layoutSubwidgets(CGSize size, boolean fApply)
    {
        String flow = layoutInfo.get("layout-flow");
        String type = layoutInfo.get("layout-type");
        // Any flow, or a type other than "absolute", stacks the children; only "horizontal" stacks
        // them sideways, any other flow vertically.
        boolean fAbsolute = flow == null && (type == null || type.equals("absolute"));
        boolean fHorizontal = "horizontal".equals(flow);
        float innerWidth = size.width - layoutInfo.leftPadding - layoutInfo.rightPadding;
        float innerHeight = size.height - layoutInfo.topPadding - layoutInfo.bottomPadding;
        // The flow position starts at the leading padding and is moved past each placed child.
        float cursor = fHorizontal ? layoutInfo.leftPadding : layoutInfo.topPadding;
        float extentX = 0, extentY = 0;

        for (RFWidget child : mSubwidgets) {
            // Hidden children take no space and do not move the flow position.
            if (!child.mVisible)
                continue;
            RFLayoutInfo info = child.layoutInfo;
            // Percentage margins are taken of the inner size, the parent size less its padding.
            float leftMargin = info.getMargin("left", innerWidth);
            float rightMargin = info.getMargin("right", innerWidth);
            float topMargin = info.getMargin("top", innerHeight);
            float bottomMargin = info.getMargin("bottom", innerHeight);
            float x, y;
            if (fAbsolute) {
                x = layoutInfo.leftPadding + info.getSizeSetting("left-position", innerWidth, 0) + leftMargin;
                y = layoutInfo.topPadding + info.getSizeSetting("top-position", innerHeight, 0) + topMargin;
            }
            else if (fHorizontal) {
                x = cursor + leftMargin;
                y = layoutInfo.topPadding + topMargin;
            }
            else {
                x = layoutInfo.leftPadding + leftMargin;
                y = cursor + topMargin;
            }
            // The room left from the child's position to the inner far edge, less its far margin,
            // never below 0: inner width 300, left padding 10 and x 30 leave 280, 275 with a right
            // margin of 5.
            CGSize available = new CGSize(Math.max(0, innerWidth - (x - layoutInfo.leftPadding) - rightMargin),
                    Math.max(0, innerHeight - (y - layoutInfo.topPadding) - bottomMargin));
            // -1 marks a size the markup leaves unset, which the child's preferred size fills.
            float width = info.widthIsDefined() ? info.getSizeSetting("width", innerWidth, 0) : -1;
            float height = info.heightIsDefined() ? info.getSizeSetting("height", innerHeight, 0) : -1;
            if (width < 0 || height < 0) {
                CGSize preferred = child.getPreferredSizeForLayoutSize(new CGSize(width < 0 ? available.width : width, height < 0 ? available.height : height));
                // A preferred width is capped at the available room, but a preferred height is
                // not, so tall content can extend past the frame and scroll.
                width = width < 0 ? Math.min(preferred.width, available.width) : width;
                height = height < 0 ? preferred.height : height;
            }
            if (!fAbsolute) {
                String align = info.get(fHorizontal ? "vertical-alignment" : "horizontal-alignment");
                // Alignment works on the cross axis: inner width 200, no margins and width 50
                // leave room 150, so "center" shifts by 75 and "right" by 150.
                float room = fHorizontal ? innerHeight - topMargin - bottomMargin - height : innerWidth - leftMargin - rightMargin - width;
                float shift = ("center".equals(align) || "middle".equals(align)) ? room / 2 : ("right".equals(align) || "bottom".equals(align)) ? room : 0;
                if (fHorizontal)
                    y += shift;
                else
                    x += shift;
                // The next child starts after this one's far margin and adds its own leading
                // margin; the margins add up rather than overlapping.
                cursor = fHorizontal ? x + width + rightMargin : y + height + bottomMargin;
            }
            if (fApply) {
                child.setFrame(new CGRect(x, y, width, height));
                // A nested layout lays out its own children from its new frame.
                child.applyLayout();
            }
            // The extent includes the leading padding through x and y but not the trailing
            // padding.
            extentX = Math.max(extentX, x + width + rightMargin);
            extentY = Math.max(extentY, y + height + bottomMargin);
        }
        return new CGSize(extentX, extentY);
    }
}

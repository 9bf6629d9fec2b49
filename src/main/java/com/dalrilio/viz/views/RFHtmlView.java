package com.dalrilio.viz.views;

import android.content.Context;
import android.webkit.WebView;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

/** Web view of an html widget; the widget is stored as the view tag. */
public class RFHtmlView extends WebView implements RFWidgetHolder
{
    public RFHtmlView(RFWidget widget, Context context)
    {
        super(context);
        setTag(widget);
    }

    @Override
    public RFWidget getWidget()
    {
        // The cast relies on the tag set in the constructor. Replacing the tag breaks this.
        return (RFWidget)getTag();
    }

    /**
     * True when the page can scroll its content by the given delta (positive: towards the right or
     * the bottom of the page), so the gesture belongs to the page rather than to its layout.
     */
    public boolean willScroll(int dx, int dy)
    {
        // A zero delta never counts. A diagonal gesture goes to the page when either axis can
        // still scroll.
        return (dx != 0 && canScrollHorizontally(dx)) || (dy != 0 && canScrollVertically(dy));
    }
}

package com.dalrilio.viz.views;

import android.content.Context;
import android.widget.FrameLayout;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

/** A frame that stacks a widget's views (e.g. an image and its loading indicator); the widget is the view tag. */
public class RFSimpleFrame extends FrameLayout implements RFWidgetHolder
{
    public RFSimpleFrame(RFWidget widget, Context context)
    {
        super(context);
        setTag(widget);
    }

    /**
     * The tag is the only link to the widget, so getWidget returns the new widget from here on.
     */
    public void setWidget(RFWidget widget)
    {
        setTag(widget);
    }

    @Override
    public RFWidget getWidget()
    {
        return (RFWidget)getTag();
    }
}

package com.dalrilio.viz.views;

import android.content.Context;
import android.widget.ImageView;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

/** Image view of an image widget; the widget is stored as the view tag. */
public class RFImageView extends ImageView implements RFWidgetHolder
{
    public RFImageView(RFWidget widget, Context context)
    {
        super(context);
        // The tag holds the widget, and getWidget casts it back. Setting another tag breaks that.
        setTag(widget);
    }

    @Override
    public RFWidget getWidget()
    {
        return (RFWidget)getTag();
    }
}

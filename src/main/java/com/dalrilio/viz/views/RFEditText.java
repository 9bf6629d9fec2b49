package com.dalrilio.viz.views;

import android.content.Context;
import android.widget.EditText;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFTextInputWidget;
import com.dalrilio.viz.widgets.RFWidget;

/** Edit field of a text input widget; the widget is stored as the view tag. */
public class RFEditText extends EditText implements RFWidgetHolder
{
    public RFEditText(RFTextInputWidget widget, Context context)
    {
        super(context);
        // getWidget casts this tag back, so setting another tag on this view breaks it.
        setTag(widget);
    }

    @Override
    public RFWidget getWidget()
    {
        return (RFWidget)getTag();
    }
}

package com.dalrilio.viz.views;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFTextWidget;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * Text view of a text widget; the widget is stored as the view tag. The widget keeps its text,
 * which the view takes up each time it is measured.
 */
public class RFTextView extends TextView implements RFWidgetHolder
{
    public RFTextView(RFTextWidget widget, Context context)
    {
        super(context);
        setTag(widget);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        String text = ((RFTextWidget)getTag()).getText();
        // The text is set only when it changed, so repeated measure passes do not keep resetting
        // the view.
        if (!TextUtils.equals(text, getText()))
            setText(text);
        // The text must be current before super measures it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public RFWidget getWidget()
    {
        return (RFWidget)getTag();
    }
}

package com.dalrilio.viz.views;

import android.content.Context;

import com.google.android.maps.MapView;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

/** Map view of a map widget; the widget is stored as the view tag. The maps key is the widget's "api-key". */
public class RFMapView extends MapView implements RFWidgetHolder
{
    public RFMapView(RFWidget widget, Context context)
    {
        // A widget without "api-key" passes an empty key. The property is read only when the view
        // is built.
        super(context, widget.getStringProperty("api-key", ""));
        setTag(widget);
    }

    @Override
    public RFWidget getWidget()
    {
        return (RFWidget)getTag();
    }
}

package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.widgets.RFWidget;

/** A view that shows a widget. */
public interface RFWidgetHolder
{
    RFWidget getWidget();
}

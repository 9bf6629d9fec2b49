package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.widgets.RFWidget;

/** A widget that holds other widgets. */
public interface RFWidgetContainer
{
    RFWidget[] getSubwidgets();
}

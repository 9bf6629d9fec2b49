/*
 * Wraps the PDF viewer as a view that keeps its owning widget in the view tag, so getWidget
 * returns whatever widget the constructor received.
 */
package com.dalrilio.viz.views;

import android.content.Context;

import com.radaee.reader.PDFViewer;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

public class RFPDFView extends PDFViewer implements RFWidgetHolder {

    protected final String TAG = "RFPDFView";

    public RFPDFView(RFWidget widget, Context context) {
        super(context);
        setTag(widget);
    }

    @Override
    public RFWidget getWidget() {
        return (RFWidget) getTag();
    }

}

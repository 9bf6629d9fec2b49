package com.dalrilio.viz.views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFSelectorWidget;
import com.dalrilio.viz.widgets.RFWidget;

/** Drop-down list of a selector widget; a selection runs the widget's "item-selected" actions. */
public class RFSelector extends Spinner implements RFWidgetHolder
{
    /** The selection last reported to the widget. */
    protected int mReportedPosition = INVALID_POSITION;

    public RFSelector(RFSelectorWidget widget, Context context)
    {
        // MODE_DROPDOWN shows the choices in a drop-down under the spinner instead of a dialog.
        super(context, Spinner.MODE_DROPDOWN);
        setTag(widget);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // each change is reported once, as a device does; the host's spinner may tell of
                // the same selection twice (at setSelection and again at layout)
                if (position != mReportedPosition) {
                    // The position is recorded before the actions run, so a re-selection of the
                    // same position is not reported again.
                    mReportedPosition = position;
                    // the values that read the selection follow it
                    getWidget().updateDependentTargets();
                    // The order is: dependent values are updated, then the refresh starts, then
                    // the widget's actions run.
                    getWidget().getLoadView().initRefresh("Item selected");
                    ((RFSelectorWidget)getWidget()).fireItemSelected();
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    @Override
    public RFWidget getWidget()
    {
        return (RFWidget)getTag();
    }
}

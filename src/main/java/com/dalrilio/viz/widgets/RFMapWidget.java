package com.dalrilio.viz.widgets;

import android.app.Activity;

/** A map whose markers come from a data provider's rows; it is shown by the map activity. */
public class RFMapWidget extends RFListDataWidget
{
    protected int mCurrentIndex = -1;

    public RFMapWidget(Activity activity, boolean fAssignTagValues, String name)
    {
        super(activity, name);
    }

    /** The marker the user touched becomes the current row. */
    public void setCurrentIndex(int index)
    {
        mCurrentIndex = index;
        mListDataIndex = index;
    }
}

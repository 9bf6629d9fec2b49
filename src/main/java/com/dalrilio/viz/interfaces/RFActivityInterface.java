package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.LoadView;

/** Implemented by the host activities, which hand every lifecycle call to their LoadView. */
public interface RFActivityInterface
{
    /**
     * The one LoadView that this activity hands its lifecycle calls to.
     */
    LoadView getLoadView();
}

package com.dalrilio.viz.views;

import android.view.ViewGroup;
import android.view.ViewParent;

/** Helpers shared by the engine's views. */
public class RFView
{
    /** True when the layout has no parent view group or is that group's only child. */
    public static boolean soleChild(RFLayout layout)
    {
        ViewParent parent = layout.getParent();
        // A layout not attached to a ViewGroup counts as the sole child.
        if (!(parent instanceof ViewGroup))
            return true;
        return ((ViewGroup)parent).getChildCount() == 1;
    }
}

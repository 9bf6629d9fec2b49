/*
 * Plain stand-in for the device's Google Maps v1 library (com.google.android.maps), which no
 * registry serves: the activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity
{
    /** Whether the activity is showing route information; maps services require subclasses to say. */
    protected abstract boolean isRouteDisplayed();
}

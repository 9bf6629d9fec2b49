/*
 * Plain stand-in for the device's Google Maps v1 library (com.google.android.maps), which no
 * registry serves: something drawn over a MapView that may take its touches.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay
{
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
    }

    /** Returns true when the overlay consumed the event. */
    public boolean onTouchEvent(MotionEvent event, MapView mapView)
    {
        return false;
    }
}

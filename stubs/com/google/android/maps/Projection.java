/*
 * Plain stand-in for the device's Google Maps v1 library (com.google.android.maps), which no
 * registry serves: turns a map point into a screen point of its MapView.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection
{
    /** Fills out (or a new Point when out is null) with the view pixel of in, and returns it. */
    Point toPixels(GeoPoint in, Point out);
}

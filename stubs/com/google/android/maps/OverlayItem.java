/*
 * Plain stand-in for the device's Google Maps v1 library (com.google.android.maps), which no
 * registry serves: one point on the map with a title, a snippet and an optional marker.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem
{
    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet)
    {
        mPoint = point;
        mTitle = title;
    }

    public GeoPoint getPoint()
    {
        return mPoint;
    }

    public String getTitle()
    {
        return mTitle;
    }

    /** The marker's bounds are relative to the item's point (see ItemizedOverlay.boundCenterBottom). */
    public void setMarker(Drawable marker)
    {
        mMarker = marker;
    }

    /** Returns the item's own marker for any state, or null when none was set (the overlay's default is drawn). */
    public Drawable getMarker(int stateBitset)
    {
        return mMarker;
    }
}

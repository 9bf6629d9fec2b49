/*
 * Plain stand-in for the device's Google Maps v1 library (com.google.android.maps), which no
 * registry serves: moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController
{
    private final MapView mMapView;

    MapController(MapView mapView)
    {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point)
    {
        mMapView.mCenter = point;
        mMapView.invalidate();
    }

    /** Sets the zoom level, kept within 1..21, and returns the level set. */
    public int setZoom(int zoomLevel)
    {
        mMapView.mZoom = Math.max(1, Math.min(21, zoomLevel));
        mMapView.invalidate();
        return mMapView.mZoom;
    }
}

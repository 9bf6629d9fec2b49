package com.dalrilio.viz.maps;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/** A marker on the map, made from one row of the map widget's data provider. */
public class RFMapItem extends OverlayItem
{
    /**
     * point places the marker; title and snippet are handed straight to OverlayItem.
     */
    public RFMapItem(GeoPoint point, String title, String snippet)
    {
        super(point, title, snippet);
    }
}

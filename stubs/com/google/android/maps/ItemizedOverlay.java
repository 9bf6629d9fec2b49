/*
 * Plain stand-in for the device's Google Maps v1 library (com.google.android.maps), which no
 * registry serves: an overlay of items, each drawn as its marker at its projected point.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
    private final Drawable mDefaultMarker;
    private List<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker)
    {
        mDefaultMarker = defaultMarker;
    }

    /** Sets the drawable's bounds so that its bottom centre sits on the item's point; returns the same drawable. */
    protected static Drawable boundCenterBottom(Drawable drawable)
    {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        drawable.setBounds(-w / 2, -h, w - w / 2, 0);
        return drawable;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items through size() and createItem(int); call after the items change. */
    protected final void populate()
    {
        List<Item> items = new ArrayList<Item>();
        int n = size();
        for (int i = 0; i < n; i++)
            items.add(createItem(i));
        mItems = items;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        if (shadow)
            return;
        Point pt = new Point();
        for (Item item : mItems)
        {
            Drawable marker = item.getMarker(0);
            if (marker == null)
                marker = mDefaultMarker;
            if (marker == null)
                continue;
            mapView.getProjection().toPixels(item.getPoint(), pt);
            canvas.save();
            canvas.translate(pt.x, pt.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }
}

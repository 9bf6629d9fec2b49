/*
 * Plain stand-in for the device's Google Maps v1 library (com.google.android.maps), which no
 * registry serves. It draws no map tiles: a plain background with its overlays on top, placed by
 * an equirectangular projection around the center and zoom level; touches go to the overlays.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup
{
    /** Width in pixels of the whole world (360 degrees) at zoom level 0. */
    private static final double WORLD_PIXELS_AT_ZOOM_0 = 256;

    GeoPoint mCenter = new GeoPoint(0, 0);
    int mZoom = 1;
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);

    private final Projection mProjection = new Projection()
    {
        public Point toPixels(GeoPoint in, Point out)
        {
            if (out == null)
                out = new Point();
            double pixelsPerDegree = WORLD_PIXELS_AT_ZOOM_0 * Math.pow(2, mZoom) / 360.0;
            out.x = (int)Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - mCenter.getLongitudeE6()) / 1e6 * pixelsPerDegree);
            out.y = (int)Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - mCenter.getLatitudeE6()) / 1e6 * pixelsPerDegree);
            return out;
        }
    };

    public MapView(Context context, String apiKey)
    {
        super(context);
        setWillNotDraw(false);
    }

    public Projection getProjection()
    {
        return mProjection;
    }

    public List<Overlay> getOverlays()
    {
        return mOverlays;
    }

    public MapController getController()
    {
        return mController;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays))
            overlay.draw(canvas, this, false);
    }

    /** Offers the event to the overlays, topmost first; the map itself takes every touch, as a pannable map does. */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        for (int i = mOverlays.size() - 1; i >= 0; i--)
        {
            if (mOverlays.get(i).onTouchEvent(event, this))
                break;
        }
        return true;
    }
}

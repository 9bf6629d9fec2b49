package com.dalrilio.viz.listeners;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import com.dalrilio.viz.views.RFLayout;
import com.dalrilio.viz.widgets.CGPoint;

/**
 * Pinch zoom and one-finger pan of a layout ("enable-zoom"). The zoom stays within the minimum and
 * maximum (1 and 3 unless set). While zoomed in, a move beyond the touch slop pans the content,
 * which is kept covering the view. The layout draws with getCurrentZoomScale, getPivotPoint and
 * getScaledTranslationPoint.
 */
public class RFPinchAndPanListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
    protected RFLayout mLayout;
    protected ScaleGestureDetector mScaleDetector;
    protected int mTouchSlop;
    protected float mMinZoom = 1.0f;
    protected float mMaxZoom = 3.0f;
    protected float mZoom = 1.0f;
    protected CGPoint mPivot = null;
    /**
     * Pan offset in content units (finger pixels divided by zoom); null means no pan.
     */
    protected CGPoint mTranslation = null;
    protected float mDownX;
    protected float mDownY;
    protected float mLastX;
    protected float mLastY;
    protected boolean mfPanning = false;

    public RFPinchAndPanListener(Context context, RFLayout layout)
    {
        mLayout = layout;
        mScaleDetector = new ScaleGestureDetector(context, this);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Sets the zoom (kept within the minimum and maximum) and drops the pinch focus and the pan. */
    public void resetZoomScale(float scale)
    {
        mZoom = clampZoom(scale);
        mPivot = null;
        mTranslation = null;
        mLayout.invalidate();
    }

    public void setMinZoom(float minZoom)
    {
        mMinZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom)
    {
        mMaxZoom = maxZoom;
    }

    public float getCurrentZoomScale()
    {
        return mZoom;
    }

    /** The focus of the last pinch, or the view's centre. */
    public CGPoint getPivotPoint()
    {
        if (mPivot != null)
            return mPivot;
        return new CGPoint(mLayout.getMeasuredWidth() / 2f, mLayout.getMeasuredHeight() / 2f);
    }

    /** The pan offset in zoomed units, or null when there is no pan. */
    public CGPoint getScaledTranslationPoint()
    {
        return mTranslation;
    }

    /** True when the event belongs to a pinch or a pan. */
    public boolean onTouchEvent(MotionEvent ev)
    {
        mScaleDetector.onTouchEvent(ev);
        // While a pinch runs or more than one finger is down, the event is taken and any pan ends.
        if (mScaleDetector.isInProgress() || ev.getPointerCount() > 1) {
            mfPanning = false;
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = mLastY = ev.getY();
                mfPanning = false;
                // The down is never claimed, so a tap still reaches the children.
                return false;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only while zoomed in; at zoom 1 or less, moves pass through.
                if (mZoom <= 1.0f)
                    return false;
                // Once past the slop, the last point restarts here so the slop travel is not
                // applied as a jump.
                if (!mfPanning && (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop)) {
                    mfPanning = true;
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                }
                if (mfPanning) {
                    pan(ev.getX() - mLastX, ev.getY() - mLastY);
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                }
                return mfPanning;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean fWasPanning = mfPanning;
                mfPanning = false;
                // An up is reported as taken only when it ends a pan, so taps are not swallowed.
                return fWasPanning;
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        // Scale factors multiply: zoom 2 and factor 1.25 give 2.5, which is then clamped to the
        // range.
        mZoom = clampZoom(mZoom * detector.getScaleFactor());
        mPivot = new CGPoint(detector.getFocusX(), detector.getFocusY());
        // keep any pan within the new bounds
        if (mTranslation != null)
            pan(0, 0);
        mLayout.invalidate();
        return true;
    }

    /** Moves the content by a finger delta in screen pixels, so that the zoomed content still covers the view. */
    protected void pan(float dx, float dy)
    {
        // At zoom 1 or less there is nothing to pan, and the offset is dropped.
        if (mZoom <= 1.0f) {
            mTranslation = null;
            return;
        }
        CGPoint pivot = getPivotPoint();
        // At zoom 2, a 40-pixel drag moves the content 20 units.
        float tx = (mTranslation == null ? 0 : mTranslation.x) + dx / mZoom;
        float ty = (mTranslation == null ? 0 : mTranslation.y) + dy / mZoom;
        // screen = pivot + zoom * (content + t - pivot); content 0..size must still cover 0..size
        float shrink = 1.0f - 1.0f / mZoom;
        // Width 400, pivot x 200, zoom 2: shrink is 0.5, so tx stays within -100..100.
        tx = Math.max(-(mLayout.getMeasuredWidth() - pivot.x) * shrink, Math.min(tx, pivot.x * shrink));
        ty = Math.max(-(mLayout.getMeasuredHeight() - pivot.y) * shrink, Math.min(ty, pivot.y * shrink));
        mTranslation = new CGPoint(tx, ty);
        mLayout.invalidate();
    }

    protected float clampZoom(float zoom)
    {
        // The minimum is applied last, so a minimum set above the maximum wins.
        return Math.max(mMinZoom, Math.min(zoom, mMaxZoom));
    }
}

package com.dalrilio.viz.listeners;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dalrilio.viz.views.RFLayout;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * Drag-scrolling of a layout whose content is larger than its view. A move beyond the touch slop
 * in a direction the layout can scroll becomes a drag: the layout takes the gesture from its
 * children and scrolls with the finger, within its content. Shorter moves stay taps.
 */
public class TouchInterceptor
{
    protected RFWidget mWidget;
    protected int mTouchSlop;
    protected float mDownX;
    protected float mDownY;
    protected float mLastX;
    protected float mLastY;
    /**
     * True from the move that starts a drag until up or cancel.
     */
    protected boolean mfDragged = false;

    public TouchInterceptor(RFWidget widget, Context context)
    {
        mWidget = widget;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragged(boolean fDragged)
    {
        mfDragged = fDragged;
    }

    /** True once a move passes the slop in a direction the layout can scroll, unless the child under the finger scrolls itself. */
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // The layout takes the gesture only if the child under the down point would not
                // scroll by the same travel itself.
                if (!mfDragged && startsDrag(ev)) {
                    // Down minus current: a finger moving left gives a positive dx, the way scroll
                    // offsets grow.
                    int dx = (int)(mDownX - ev.getX());
                    int dy = (int)(mDownY - ev.getY());
                    RFWidget child = childAt(mDownX, mDownY);
                    if (child == null || !child.willScroll(dx, dy))
                        mfDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mfDragged = false;
                break;
        }
        return mfDragged;
    }

    /** Scrolls the layout with the finger during a drag; true while the layout can be dragged. */
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                // taking the down lets the layout receive the moves of a drag
                return canScrollHorizontally() || canScrollVertically();
            case MotionEvent.ACTION_MOVE:
                if (!mfDragged)
                    mfDragged = startsDrag(ev);
                if (mfDragged) {
                    // Last minus current: a finger moving up 30 pixels scrolls by +30, showing
                    // content further down.
                    scrollBy((int)(mLastX - ev.getX()), (int)(mLastY - ev.getY()));
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                }
                return mfDragged;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean fWasDragged = mfDragged;
                mfDragged = false;
                return fWasDragged;
        }
        return false;
    }

    protected void down(MotionEvent ev)
    {
        mDownX = mLastX = ev.getX();
        mDownY = mLastY = ev.getY();
        mfDragged = false;
    }

    protected boolean startsDrag(MotionEvent ev)
    {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        // Each axis needs both travel past the slop and room to scroll; a vertical move never
        // starts a drag in a layout that scrolls only across.
        boolean fDrag = (dx > mTouchSlop && canScrollHorizontally()) || (dy > mTouchSlop && canScrollVertically());
        if (fDrag) {
            // The last point restarts here so the slop travel is not scrolled as a jump.
            mLastX = ev.getX();
            mLastY = ev.getY();
        }
        return fDrag;
    }

    protected RFLayout getLayout()
    {
        // mWidget must be an RFLayoutWidget, or this cast throws.
        return ((RFLayoutWidget)mWidget).getScrollingLayout();
    }

    /** How far the content reaches beyond the view, in pixels, across and down. */
    protected int maxScrollX()
    {
        RFLayout layout = getLayout();
        // Content reaching x 1200 in a 480-wide view gives 720; zero or less means there is no
        // horizontal scroll.
        return ((RFLayoutWidget)mWidget).getChildExtents().right - layout.getWidth();
    }

    protected int maxScrollY()
    {
        RFLayout layout = getLayout();
        return ((RFLayoutWidget)mWidget).getChildExtents().bottom - layout.getHeight();
    }

    protected boolean canScrollHorizontally()
    {
        RFLayout layout = getLayout();
        return layout != null && layout.getEnableHorizontalScroll() && maxScrollX() > 0;
    }

    protected boolean canScrollVertically()
    {
        RFLayout layout = getLayout();
        return layout != null && layout.getEnableVerticalScroll() && maxScrollY() > 0;
    }

    /** Scrolls the layout by the delta, keeping the view within the content. */
    protected void scrollBy(int dx, int dy)
    {
        RFLayout layout = getLayout();
        // An axis that cannot scroll keeps its current offset.
        int x = canScrollHorizontally() ? clamp(layout.getScrollX() + dx, maxScrollX()) : layout.getScrollX();
        int y = canScrollVertically() ? clamp(layout.getScrollY() + dy, maxScrollY()) : layout.getScrollY();
        layout.scrollTo(x, y);
    }

    private static int clamp(int value, int max)
    {
        // With max 720, 800 becomes 720 and -10 becomes 0.
        return Math.max(0, Math.min(value, max));
    }

    /** The child widget whose view is under the point (in the layout's view coordinates), or null. */
    protected RFWidget childAt(float x, float y)
    {
        RFLayout layout = getLayout();
        Rect hit = new Rect();
        for (RFWidget child : mWidget.getSubwidgets()) {
            View view = child.getView();
            if (view != null && view.getVisibility() == View.VISIBLE) {
                view.getHitRect(hit);
                // Hit rects are in content coordinates, so the point is shifted by the current
                // scroll; the first visible child that matches, in order, wins.
                if (hit.contains((int)x + layout.getScrollX(), (int)y + layout.getScrollY()))
                    return child;
            }
        }
        return null;
    }
}

package com.dalrilio.viz.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * Swipes: which widget listens for them ("enable-swipe"), whether a fling is one, and running the
 * listener's "swipe-left", "swipe-right", "swipe-up" or "swipe-down" actions.
 */
public class RFGestureListener
{
    /** A swipe must travel at least this far, in pixels, along its axis. */
    public static final int SWIPE_MIN_DISTANCE = 50;
    /** and be at least this fast along it, in pixels per second (the layout's fling threshold). */
    public static final int SWIPE_THRESHOLD_VELOCITY = LayoutGestureListener.SWIPE_THRESHOLD_VELOCITY;

    /** The deepest subwidget under the screen point that listens for swipes, or null. */
    public static RFWidget findSubwidgetListeningForSwipes(RFLayoutWidget layout, float rawX, float rawY)
    {
        return findListener(layout, rawX, rawY);
    }

    /**
     * Depth-first in child order: the first visible child under the point wins, and a listener
     * inside it is chosen before the child itself.
     */
    private static RFWidget findListener(RFWidget parent, float rawX, float rawY)
    {
        for (RFWidget child : parent.getSubwidgets()) {
            View view = child.getView();
            // A child with no view, not shown, or not under the point is skipped along with its
            // whole subtree.
            if (view == null || !view.isShown() || !contains(view, rawX, rawY))
                continue;
            RFWidget found = findListener(child, rawX, rawY);
            if (found != null)
                return found;
            if (child.isListeningForSwipeGestures())
                return child;
        }
        return null;
    }

    private static boolean contains(View view, float rawX, float rawY)
    {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Screen coordinates, half-open: a view at x 100 and width 50 takes rawX 100 up to but not
        // including 150.
        return rawX >= location[0] && rawX < location[0] + view.getWidth()
                && rawY >= location[1] && rawY < location[1] + view.getHeight();
    }

    /**
     * The swipe from e1 to e2: RFConstants.ORIENTATION_HORIZONTAL or ORIENTATION_VERTICAL, negative
     * for a swipe left or up; 0 when the travel or the speed along the main axis is too small.
     */
    public static int detectSwipe(MotionEvent e1, MotionEvent e2, float vx, float vy)
    {
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // The longer travel picks the axis, and a tie counts as vertical; distance and speed are
        // tested on that axis only.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (Math.abs(dx) >= SWIPE_MIN_DISTANCE && Math.abs(vx) > SWIPE_THRESHOLD_VELOCITY)
                return dx < 0 ? -RFConstants.ORIENTATION_HORIZONTAL : RFConstants.ORIENTATION_HORIZONTAL;
        }
        else if (Math.abs(dy) >= SWIPE_MIN_DISTANCE && Math.abs(vy) > SWIPE_THRESHOLD_VELOCITY) {
            return dy < 0 ? -RFConstants.ORIENTATION_VERTICAL : RFConstants.ORIENTATION_VERTICAL;
        }
        return 0;
    }

    /** Runs the widget's actions for the swipe that detectSwipe returned. */
    public static void reportSwipeToListener(int orientation, RFWidget widget)
    {
        String when;
        // Any other value, including the 0 from detectSwipe, runs nothing.
        if (Math.abs(orientation) == RFConstants.ORIENTATION_HORIZONTAL)
            when = orientation < 0 ? "swipe-left" : "swipe-right";
        else if (Math.abs(orientation) == RFConstants.ORIENTATION_VERTICAL)
            when = orientation < 0 ? "swipe-up" : "swipe-down";
        else
            return;
        widget.executeMatchingActions(when);
    }
}

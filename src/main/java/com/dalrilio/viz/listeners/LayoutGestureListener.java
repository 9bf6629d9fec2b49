/*
 * Turns finger gestures on a scrollable layout widget into animated flings and swipe reports.
 * onTouchEvent keeps a copy of each down event and picks the widget that listens for swipes. On
 * the matching up event it derives a velocity and passes it to onFling. onFling picks the dominant
 * axis and ignores speeds at or below the threshold; otherwise it raises the load view's action
 * refresh count and starts a horizontal or vertical runnable. The runnable reposts itself on the
 * layout, scrolling in fixed steps toward the Scroller's final position. When it finishes or is
 * stopped, it lowers the count and clears the in-fling flag that blocks new flings in the
 * meantime.
 */
package com.dalrilio.viz.listeners;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import com.dalrilio.viz.views.RFLayout;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

public class LayoutGestureListener extends GestureDetector.SimpleOnGestureListener {
	private static final String TAG = "LayoutGestureListener";
    protected Activity mActivity;
    /**
     * 1 when the content scrolls toward larger offsets (the finger moved left or up), -1 toward
     * smaller ones; onFling sets it and the runnables use it to sign and clamp each step.
     */
    protected int mScrollDirection = -1;
    private FlingRunnable mFlingRunnable;
    protected boolean mfInFling = false;
    /**
     * Pixels per second that the dominant velocity must exceed for a fling to start.
     */
    protected static final int SWIPE_THRESHOLD_VELOCITY = 800;
    /**
     * Horizontal flings always use this speed, keeping only the sign of the measured velocity.
     */
    protected static final int MAX_THRESHOLD_VELOCITY = 2400;
    protected static final float SWIPE_FACTOR = 1;
    protected RFWidget mWidgetListeningForSwipes = null;
    /**
     * Each frame of a fling scrolls this share of the full scroll range, e.g. 200 pixels of a
     * 1000-pixel range, until the remaining distance is smaller.
     */
    protected static final float SCROLL_FRACTION = .2f;

    // the layout widget being scrolled
    protected RFLayoutWidget mLayout;

    /**
     * Private copy of the latest down event, paired with the next up event to compute velocity.
     */
    protected MotionEvent mDownEvent;

    public LayoutGestureListener(Activity activity, RFLayoutWidget layout) {
        super();
        mActivity = activity;
        mLayout = layout;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the down event, which is what lets a gesture detector go on to
        // deliver the rest of the gesture, including its fling.
        return true;
    }


    /**
     * Only flags the current runnable; the fling ends on its next run, which clears the in-fling
     * flag and lowers the refresh count.
     */
    public void stopFling() {
        if (mFlingRunnable != null) {
            mFlingRunnable.stop(true);
        }
    }



    public boolean inFling() {
        return mfInFling;
    }


    public boolean onTouchEvent(MotionEvent ev, RFLayout layout) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // save the event that occurred when the finger first touched the screen.
            // We'll need that in a minute.
            if (mDownEvent != null)
                mDownEvent.recycle();
            // A copy is kept because the passed event may be reused after dispatch; the previous
            // copy is recycled first so only one is held.
            mDownEvent = MotionEvent.obtain(ev);

            // The swipe target is chosen only when the load view asks for swipe checks; otherwise
            // the widget picked during an earlier gesture stays in place.
            if (mLayout.getLoadView().mfNeedsToCheckForSwipes) {
                if (mLayout.isListeningForSwipeGestures()) {
                    mWidgetListeningForSwipes = mLayout;
                }
                else {
                    mWidgetListeningForSwipes = RFGestureListener.findSubwidgetListeningForSwipes(mLayout, ev.getRawX(), ev.getRawY());
                }
            }
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP && mDownEvent != null) {
            // we're interested in finger-up events that pair up with a down event, so we
            // can compute the speed of motion.

            // compute the speed in pixels per second.
            long elapsedMs = ev.getEventTime() - mDownEvent.getEventTime();

            // Velocity is displacement over elapsed time: 300 pixels in 150 ms gives 300 * 1000 /
            // 150 = 2000 pixels per second, above the 800 threshold.
            float vx = SWIPE_FACTOR * (((ev.getX() - mDownEvent.getX()) * 1000f) / elapsedMs);
            float vy = SWIPE_FACTOR * (((ev.getY() - mDownEvent.getY()) * 1000f) / elapsedMs);
            return onFling(mDownEvent, ev, vx, vy);
        }
        return false;
    }


    private void checkForSwipes(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mWidgetListeningForSwipes != null) {
            int orientation = RFGestureListener.detectSwipe(e1, e2, velocityX, velocityY);
            if (orientation != 0) {
                RFGestureListener.reportSwipeToListener(orientation, mWidgetListeningForSwipes);
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        RFLayout layout = mLayout.getScrollingLayout();
        // A running fling blocks new ones until its runnable clears the flag.
        if (mfInFling) {
            return false;
        }

        mLayout.getLoadView().initRefresh("layout onFling");

        // The axis with the larger speed wins, and ties go to vertical; the runnable is replaced
        // even when the speed is too low to start it.
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            mFlingRunnable = new FlingRunnableHorizontal();
            if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                checkForSwipes(e1, e2, velocityX, velocityY);
                // keep the action count raised until the fling completes
                mLayout.getLoadView().incrementActionRefreshCount(mLayout.getId(), "fling" + mLayout.hashCode());
                // A negative velocity means the finger moved left, so the content scrolls right
                // and the direction is 1; the velocity passed to the Scroller is negated for the
                // same reason.
                mScrollDirection = velocityX < 0 ? 1 : -1;
                int startX = layout.getScrollX();
                layout.getTouchInterceptor().setDragged(false);
                mFlingRunnable.startUsingVelocity(startX, (int)-velocityX);
                return true;
            }
        }
        else {
            mFlingRunnable = new FlingRunnableVertical();
            if (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                checkForSwipes(e1, e2, velocityX, velocityY);
                // keep the action count raised until the fling completes
                mLayout.getLoadView().incrementActionRefreshCount(mLayout.getId(), "fling" + mLayout.hashCode());
                mScrollDirection = (velocityY < 0) ? 1 : -1;
                int startY = layout.getScrollY();
                layout.getTouchInterceptor().setDragged(false);
                mFlingRunnable.startUsingVelocity(startY, (int)-velocityY);
                return true;
            }
        }
        // Speeds at or below the threshold start nothing and leave the refresh count unchanged.
        return false;
    }


    /**
     * Shared state of one fling: the Scroller that computes its target, the scroll bounds and
     * range, and a stop flag read by run.
     */
    private abstract class FlingRunnable implements Runnable {
        protected Scroller mScroller;
        protected boolean mStop;
        protected int mMax;
        protected int mMin;
        protected int mScrollAmount;

        public Scroller getScroller() {
            return mScroller;
        }

        public FlingRunnable() {
            mScroller = new Scroller(mActivity, new AccelerateDecelerateInterpolator());
        }

        public void stop(boolean stopNow) {
            mStop = stopNow;
        }

        public abstract void startUsingVelocity(int initialPos, int initialVelocity);
    }



    private class FlingRunnableVertical extends FlingRunnable  {
        @Override
        public void startUsingVelocity(int initialPos, int initialVelocity) {
            // A zero velocity starts nothing and leaves the in-fling flag clear.
            if (initialVelocity == 0) return;
            mfInFling = true;

            RFLayout layout = mLayout.getScrollingLayout();
            Rect frame = mLayout.getChildExtents();

            // The range runs from 0 to the bottom of the children minus the visible height, e.g.
            // 1800 - 800 = 1000; the Scroller clamps its final Y inside it.
            mMax = frame.bottom - layout.getMeasuredHeight();
            mMin = 0;
            mScrollAmount = (mMax - mMin);
            mScroller.fling(0, initialPos, 0, initialVelocity, 0, 0, mMin, mMax);

            // The first step runs later from the layout's message queue, after this call returns.
            layout.post(this);
        }


        @Override
        public void run() {

            // A stopped vertical fling ends here, giving back the refresh count.
            if (mStop) {
                mStop = false;
                mfInFling = false;
                mLayout.getLoadView().decrementActionRefreshCount(mLayout.getId(),
                        "fling" + mLayout.hashCode());
                return;
            }
            RFLayoutWidget layoutWidget = mLayout;
            RFLayout animatedLayout = layoutWidget.getScrollingLayout();
            boolean more = mScroller.computeScrollOffset();
            // Each frame moves toward the fling's end point in fixed steps rather than following
            // the Scroller's curve; computeScrollOffset only tells whether the animation is still
            // running.
            int y = mScroller.getFinalY();

            int scrollLeft = y - animatedLayout.getScrollY();
            int diff = scrollLeft;

            if (Math.abs(scrollLeft) > 0) {
                // On the last frame, or when stopped, the whole remaining distance is kept as the
                // step.
                if (mStop || !more) {
                    mfInFling = false;
                    layoutWidget.getLoadView().decrementActionRefreshCount(layoutWidget.getId(),
                            "fling" + layoutWidget.hashCode());
                }
                else {
                    diff = (mScrollDirection > 0)  ? (int)(mScrollAmount * SCROLL_FRACTION) : -(int)(mScrollAmount * SCROLL_FRACTION);
                }
                // never scroll past the final position
                if (mScrollDirection > 0) {
                    // E.g. with a 200-pixel step and 150 pixels left, the step shrinks to 150.
                    diff = (diff > scrollLeft) ? scrollLeft : diff;
                }
                else {
                    diff = (diff < scrollLeft) ? scrollLeft : diff;
                }
                animatedLayout.scrollBy(0, diff);
                // Reposts only while the Scroller is still running; otherwise the count was
                // already lowered above.
                if (!mStop && more)
                    animatedLayout.post(this);
                mStop = false;
            }
            else {
                // Already at the final position, the fling ends without scrolling.
                layoutWidget.getLoadView().decrementActionRefreshCount(layoutWidget.getId(),
                        "fling" + layoutWidget.hashCode());
                mfInFling = false;

            }
            animatedLayout.getTouchInterceptor().setDragged(false);
        }
    }




    private class FlingRunnableHorizontal extends FlingRunnable {

        @Override
        public void startUsingVelocity(int initialPos, int initialVelocity) {
            if (initialVelocity == 0) return;
            mfInFling = true;

            RFLayout layout = mLayout.getScrollingLayout();
            Rect frame = mLayout.getChildExtents();
            mMax = frame.right - layout.getMeasuredWidth();
            mMin = 0;
            mScrollAmount = mMax - mMin;
            // Only the sign of the velocity is kept, so every horizontal fling aims at the same
            // distance from its start, clamped to the range.
            initialVelocity = (initialVelocity < 0) ?  -MAX_THRESHOLD_VELOCITY : MAX_THRESHOLD_VELOCITY;
            mScroller.fling(initialPos, 0, initialVelocity, 0, mMin, mMax, 0, 0);
            layout.post(this);

        }


        @Override
        public void run() {

            RFLayoutWidget layoutWidget = mLayout;
            RFLayout animatedLayout = layoutWidget.getScrollingLayout();

            boolean more = mScroller.computeScrollOffset();
            // As in the vertical case, the final X is the target that each frame steps toward.
            int x = mScroller.getFinalX();

            int scrollLeft = x - animatedLayout.getScrollX();
            int diff = scrollLeft;
            if (Math.abs(scrollLeft) > 0) {
                // When stopped or finished with distance left, the fling ends here: the count is
                // decremented once and the rest of the distance scrolled in this frame.
                if (mStop || !more) {
                    mfInFling = false;
                    layoutWidget.getLoadView().decrementActionRefreshCount(layoutWidget.getId(),
                            "fling" + layoutWidget.hashCode());
                }
                else {
                    diff = (mScrollDirection > 0) ? (int)(mScrollAmount * SCROLL_FRACTION) : -(int)(mScrollAmount * SCROLL_FRACTION);
                }
                // never scroll past the final position
                if (mScrollDirection > 0) {
                    diff = (diff > scrollLeft) ? scrollLeft : diff;
                }
                else {
                    diff = (diff < scrollLeft) ? scrollLeft : diff;
                }
                animatedLayout.scrollBy(diff, 0);
                if (!mStop && more)
                    animatedLayout.post(this);
                mStop = false;
            }
            else {
                // Already at the final X, the fling ends without scrolling.
                mfInFling = false;
                layoutWidget.getLoadView().decrementActionRefreshCount(layoutWidget.getId(),
                        "fling" + layoutWidget.hashCode());
            }
            animatedLayout.getTouchInterceptor().setDragged(false);
        }
    }

}

/*
 * Robolectric tests of touch handling on a scrolling layout. They check how TouchInterceptor tells
 * a tap from a drag and scrolls, how RFGestureListener.detectSwipe judges a fling, and how far
 * RFPinchAndPanListener lets a pinch zoom. tallLayout builds a layout widget whose scrolling
 * layout is 400x400 and holds a 400x2000 child, so it has room to scroll down.
 */
package com.dalrilio.viz.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dalrilio.viz.views.RFLayout;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Touch rules: a move within the slop stays a tap, a slow or short fling is no swipe, the zoom stays within its limits. */
@RunWith(RobolectricTestRunner.class)
public class TouchRulesTest {

	/**
	 * Builds a single-pointer event whose down time and event time are both the current uptime.
	 */
	private static MotionEvent event(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/** A 400x400 layout holding a 400x2000 child, so it can scroll down. */
	private RFLayout tallLayout(Activity activity) {
		RFLayoutWidget widget = new RFLayoutWidget(activity, false, "Layout");
		widget.setParent(new RFLayoutWidget(activity, false, "Parent")); // not the root, which watches the keyboard
		widget.createView(activity);
		// The child's createView makes a plain View, which tallLayout then lays out taller than
		// the layout.
		RFWidget child = new RFWidget(activity, "Child") {
			@Override
			public void createView(Context context) {
				mView = new View(context);
			}
		};
		child.createView(activity);
		widget.addSubview(child);
		child.getView().layout(0, 0, 400, 2000);
		RFLayout layout = widget.getScrollingLayout();
		layout.layout(0, 0, 400, 400);
		return layout;
	}

	@Test
	public void moveWithinSlopIsNotInterceptedButLongerDragIs() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RFLayout layout = tallLayout(activity);
		TouchInterceptor interceptor = layout.getTouchInterceptor();
		int slop = ViewConfiguration.get(activity).getScaledTouchSlop();

		// The finger goes down at y=300, and a move of half the slop is not taken over.
		assertFalse(interceptor.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 300)));
		assertFalse(interceptor.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 300 - slop / 2f)));
		// A move of slop + 5 px is taken over as a drag.
		assertTrue(interceptor.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 300 - slop - 5)));

		// the drag then scrolls the layout with the finger, never past the top
		assertTrue(interceptor.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 300 - slop - 105)));
		// The finger is 100 px above the point where the drag was taken over (300 - slop - 5), and
		// the scroll is 100. The scroll is therefore measured from the takeover point, not from
		// the down point.
		assertEquals(100, layout.getScrollY());
		interceptor.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 1000));
		// Moving down to y=1000 would scroll far above the top, so the scroll is held at 0.
		assertEquals(0, layout.getScrollY());
	}

	@Test
	public void slowOrShortFlingIsNoSwipe() {
		MotionEvent down = event(MotionEvent.ACTION_DOWN, 300, 200);
		// The move is 200 px left but the velocity is -500, so this returns 0.
		assertEquals(0, RFGestureListener.detectSwipe(down, event(MotionEvent.ACTION_UP, 100, 200), -500, 0));
		// The velocity is -2000 but the move is only 20 px, so this also returns 0.
		assertEquals(0, RFGestureListener.detectSwipe(down, event(MotionEvent.ACTION_UP, 280, 200), -2000, 0));
		// A 200 px move at velocity -2000 returns -1 for this leftward fling, and the downward one
		// below returns 2.
		assertEquals(-1, RFGestureListener.detectSwipe(down, event(MotionEvent.ACTION_UP, 100, 200), -2000, 0));
		assertEquals(2, RFGestureListener.detectSwipe(down, event(MotionEvent.ACTION_UP, 300, 400), 0, 2000));
	}

	/** Two fingers at (200,y0) and (200,y1). */
	private static MotionEvent pinch(long downTime, int action, float y0, float y1) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// The second finger gets pointer id 1, and the first keeps the default id of 0.
		props[1].id = 1;
		coords[0].x = coords[1].x = 200;
		coords[0].y = y0;
		coords[1].y = y1;
		// Both fingers are given in one event, with precision 1 on each axis.
		return MotionEvent.obtain(downTime, downTime + 10, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomStaysWithinMaximum() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RFPinchAndPanListener listener = new RFPinchAndPanListener(activity, tallLayout(activity));
		listener.setMaxZoom(2.0f);
		assertEquals(1.0f, listener.getCurrentZoomScale(), 0.001f);
		long t = SystemClock.uptimeMillis();
		listener.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 150));
		// The second finger goes down at pointer index 1, with the two fingers 100 px apart around
		// y=200.
		assertTrue(listener.onTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 250)));
		// The spread grows from 200 to 1000 px, up to ten times the starting 100. The zoom must
		// stop at the 2.0 maximum set above.
		for (int spread = 200; spread <= 1000; spread += 100)
			listener.onTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, 200 - spread / 2, 200 + spread / 2));
		assertEquals(2.0f, listener.getCurrentZoomScale(), 0.001f);
		// After resetZoomScale the scale reads 1.0 again.
		listener.resetZoomScale(0.2f);
		assertEquals(1.0f, listener.getCurrentZoomScale(), 0.001f);
	}
}

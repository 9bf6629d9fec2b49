/*
 * Robolectric tests of the touch view that build real pointer streams and send them through the
 * window's decor view, so events reach widgets through normal dispatch rather than being handed to
 * one view. move makes a gesture from a down, an optional second-finger down, ten moves separated
 * by idling the main looper for a tenth of the duration, and an up. It then idles one second so
 * flings and posted actions can finish. tap is a move that starts and ends at the same point near
 * a view's top-left corner. The tests read widget texts, LoadView's view stack depth, scroll
 * offsets and dialog state, each starting from a fresh activity already switched to the touch
 * view.
 */
package com.zendelix.alcoltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.listeners.LayoutGestureListener;
import com.dalrilio.viz.views.RFLayout;
import com.dalrilio.viz.widgets.RFLayoutWidget;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSystemClock;

/** The touch view (views/touch.xml): taps, actions, moving between views, swipes, zoom and the app's events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchNavigationTest
{
    private ActivityController<EngineAlcolTest> controller;

    @Before
    public void startOnTheTouchView()
    {
        controller = Robolectric.buildActivity(EngineAlcolTest.class).setup();
        tap("go-touch");
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
    }

    private View view(String id)
    {
        return MainScreenTest.findWidgetView(controller.get().getWindow().getDecorView(), id);
    }

    private String text(String id)
    {
        return ((TextView)view(id)).getText().toString();
    }

    /** Sends the fingers' event to the window: one finger at (x, y), a second d to its right. */
    private void touch(int action, long down, float x, float y, float d, int fingers)
    {
        // One PointerProperties and one PointerCoords per finger; each pointer id is the finger's
        // index, from 0 to fingers - 1.
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            // Finger i sits i * d to the right of (x, y), so with d = 0 the two fingers coincide.
            c[i].x = x + i * d;
            c[i].y = y;
            // The chained assignment sets both pressure and size to 1.
            c[i].pressure = c[i].size = 1;
        }
        // The event keeps the gesture's down time but takes the current time as its event time, so
        // the time spent idling between moves counts as elapsed time in the gesture.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        controller.get().getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger from (x1, y1) to (x2, y2), or two fingers spreading from d1 to d2 apart, in ten steps. */
    private void move(float x1, float y1, float x2, float y2, float d1, float d2, int fingers, long ms)
    {
        long t = SystemClock.uptimeMillis();
        // A pointer-down action with pointer index 1 in the action's index bits, which marks the
        // second finger going down.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The first down always has a single finger at (x1, y1).
        touch(MotionEvent.ACTION_DOWN, t, x1, y1, d1, 1);
        if (fingers == 2)
            touch(second, t, x1, y1, d1, 2);
        // Steps 1 to 10 move position and spread linearly, so step 10 lands exactly on (x2, y2)
        // and d2. Each step idles ms / 10 in long division: 50 ms gives 5 ms steps, 30 ms gives 3
        // ms and 1000 ms gives 100 ms.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 10));
            touch(MotionEvent.ACTION_MOVE, t, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, d1 + (d2 - d1) * i / 10, fingers);
        }
        // The up is sent with one finger and plain ACTION_UP, even after a two-finger move.
        touch(MotionEvent.ACTION_UP, t, x2, y2, d2, 1);
        // One second of idling lets flings and posted touch handling finish before any assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void tap(String id)
    {
        int[] at = new int[2];
        // Screen coordinates of the view's top-left corner; the tap lands 20 px to the right of it
        // and 10 px below it.
        view(id).getLocationOnScreen(at);
        // The start and end are the same point over 50 ms, so the gesture has no movement.
        move(at[0] + 20, at[1] + 10, at[0] + 20, at[1] + 10, 0, 0, 1, 50);
    }

    @Test
    public void tapRunsTouchActionsThatSetAnotherWidgetAndRaiseAnEventOthersAnswer()
    {
        assertEquals("Not tapped", text("status"));
        tap("tap-me");
        assertEquals("Tapped", text("status"));
        assertEquals("Ping answered", text("echo"));
    }

    @Test
    public void touchThatMovesBeyondTheTapSlopRunsNoTouchAction()
    {
        int[] at = new int[2];
        view("tap-me").getLocationOnScreen(at);
        // A 45 px horizontal move within 50 ms, which goes past the tap slop, so no touch action
        // runs.
        move(at[0] + 10, at[1] + 10, at[0] + 55, at[1] + 10, 0, 0, 1, 50);
        assertEquals("Not tapped", text("status"));
    }

    @Test
    public void navigatePushesPopsAndPopsToRootWithThePageEvents()
    {
        // The log starts with a space, then lists the events of the first appearance in the order
        // they were raised.
        assertEquals(" will-appear first-appeared appeared page-changed", text("page-log"));
        tap("next");
        // The count rises from 2 to 3 when the second view is pushed.
        assertEquals(3, LoadView.viewStackDepth());
        assertEquals("Second view", text("touch2-title"));
        tap("pop");
        assertEquals(2, LoadView.viewStackDepth());
        // After the pop, the log ends with the leaving events followed by the appearing events.
        assertTrue(text("page-log").endsWith("page-changed will-disappear disappeared will-appear appeared page-changed"));
        tap("next");
        tap("to-root");
        assertEquals(1, LoadView.viewStackDepth());
        assertEquals("Alcol Test", text("title"));
    }

    @Test
    public void backKeyPopsAViewAndAtTheRootLeavesTheApp()
    {
        // The first back press pops the touch view and returns to depth 1; only the second, at the
        // root, finishes the activity.
        controller.get().onBackPressed();
        assertEquals(1, LoadView.viewStackDepth());
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void swipeOverAWidgetListeningForSwipesRunsItsSwipeAction()
    {
        int[] at = new int[2];
        view("swipe-pad").getLocationOnScreen(at);
        // A 200 px leftward move in 30 ms, which counts as a swipe over swipe-pad.
        move(at[0] + 250, at[1] + 20, at[0] + 50, at[1] + 20, 0, 0, 1, 30);
        assertEquals("Swiped left", text("swipe-pad"));
    }

    @Test
    public void flingScrollsTheViewToItsEndButASlowMoveOnlyDragsIt()
    {
        RFLayout layout = (RFLayout)view("touch");
        // end is the largest scroll offset: the bottom of the children's extents minus the
        // layout's visible height.
        int end = ((RFLayoutWidget)layout.getWidget()).getChildExtents().bottom - layout.getHeight();
        // A 100 px move over a full second only drags the view, by more than 50 and at most 100
        // px.
        move(160, 400, 160, 300, 0, 0, 1, 1000);
        assertTrue(layout.getScrollY() > 50 && layout.getScrollY() <= 100);
        // 150 px in 30 ms is a fling, and it stops exactly at end rather than past it.
        move(160, 400, 160, 250, 0, 0, 1, 30);
        assertEquals(end, layout.getScrollY());
    }

    @Test
    public void flingScrollsALayoutNestedInTheViewToItsLastRow()
    {
        // The nested scroll box is on the second view.
        tap("next");
        RFLayout box = (RFLayout)view("scroll-box");
        int end = ((RFLayoutWidget)box.getWidget()).getChildExtents().bottom - box.getHeight();
        int[] at = new int[2];
        box.getLocationOnScreen(at);
        // A 150 px upward fling that starts inside the box scrolls the box to its own end.
        move(at[0] + 150, at[1] + 170, at[0] + 150, at[1] + 20, 0, 0, 1, 30);
        assertEquals(end, box.getScrollY());
    }

    @Test
    public void aStoppedOrOverdueFlingEndsAndGivesBackItsRefreshCountOnce()
    {
        RFLayout layout = (RFLayout)view("touch");
        LoadView loadView = controller.get().getLoadView();
        // A separate listener made directly on the layout widget, so the test can call onFling and
        // stopFling without sending touch events.
        LayoutGestureListener fling = new LayoutGestureListener(controller.get(), (RFLayoutWidget)layout.getWidget());
        // One unrelated pending count stays held throughout. Each check expects the count back at
        // held, so a fling must give back exactly what it took.
        loadView.incrementActionRefreshCount("other", "other pending work");
        int held = loadView.getActionRefreshCount();

        // stopped vertical fling
        assertTrue(fling.onFling(null, null, 0, -2000));
        // stopFling comes before any frame runs; the idle that follows lets the fling's end be
        // handled.
        fling.stopFling();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fling.inFling());
        assertEquals(held, loadView.getActionRefreshCount());

        // vertical fling whose scroller is done before its first frame runs
        assertTrue(fling.onFling(null, null, 0, -2000));
        // Moving the clock 5 s ahead leaves the scroller finished by the time its first frame
        // runs.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fling.inFling());
        assertEquals(held, loadView.getActionRefreshCount());

        // stopped horizontal fling with distance left
        layout.scrollTo(50, 0);
        assertTrue(fling.onFling(null, null, 2000, 0));
        fling.stopFling();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fling.inFling());
        assertEquals(held, loadView.getActionRefreshCount());
    }

    @Test
    public void pinchZoomsALayoutWithEnableZoomAndMaxZoomResetsIt()
    {
        RFLayout zoomBox = (RFLayout)view("zoom-box");
        int[] at = new int[2];
        zoomBox.getLocationOnScreen(at);
        // The two fingers start 40 px apart and spread to 220 px (5.5 times) while the first
        // finger moves 60 px left, a pinch-out over 200 ms.
        move(at[0] + 100, at[1] + 20, at[0] + 40, at[1] + 20, 40, 220, 2, 200);
        assertTrue(zoomBox.isZoomedInAndCanScroll());
        ((RFWidgetHolder)zoomBox).getWidget().setProperty(RFConstants.MAX_ZOOM, "1");
        assertFalse(zoomBox.isZoomedInAndCanScroll());
    }

    @Test
    public void appEventsKeyboardOptionsMenuAndProgressDialog()
    {
        assertEquals("started", text("app-log"));
        // Leaving the app and coming back adds background and then foreground to the log.
        controller.userLeaving().pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        RoboMenu menu = new RoboMenu(controller.get());
        assertTrue(controller.get().onCreateOptionsMenu(menu));
        // The first menu item is titled Reset, and selecting it sets the status text.
        assertEquals("Reset", menu.getItem(0).getTitle().toString());
        controller.get().onOptionsItemSelected(menu.getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Reset from the menu", text("status"));

        // the keyboard takes the bottom of the visible frame, and gives it back
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Shrinking the display by 200 px and laying out again counts as the keyboard showing;
        // going back to 470 px counts as it hiding.
        display.setHeight(270);
        LoadView.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        display.setHeight(470);
        LoadView.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("started background foreground keyboard-shown keyboard-hidden", text("app-log"));

        // Asking for the dialog with RFConstants.DIALOG_PROGRESS shows a ProgressDialog.
        controller.get().showDialog(RFConstants.DIALOG_PROGRESS);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void configurationChangeLaysTheViewOutAgainAndRecreatingKeepsTheViews()
    {
        int portraitWidth = view("status").getWidth();
        // Landscape qualifiers widen the screen, and the check only expects the status view to be
        // wider after the change.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue(view("status").getWidth() > portraitWidth);

        tap("next");
        // recreate destroys and rebuilds the activity; the view stack depth and the shown view are
        // expected to survive.
        controller.recreate();
        assertEquals(3, LoadView.viewStackDepth());
        assertEquals("Second view", text("touch2-title"));
        // Back after the rebuild still pops to the touch view, so the stack kept its entries and
        // not just its depth.
        controller.get().onBackPressed();
        assertEquals("Touch and navigation", text("touch-title"));
    }
}

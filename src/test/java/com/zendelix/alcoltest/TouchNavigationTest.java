package com.zendelix.alcoltest;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TouchNavigationTest
{
    private ActivityController<EngineAlcolTest> controller;

    @After
    public void tearDown()
    {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private View root()
    {
        return controller.get().getWindow().getDecorView();
    }

    private void tap(String id)
    {
        View view = MainScreenTest.findWidgetView(root(), id);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        root().dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        root().dispatchTouchEvent(up);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String text(String id)
    {
        return ((TextView)MainScreenTest.findWidgetView(root(), id)).getText().toString();
    }

    @Test
    public void debug()
    {
        ShadowLog.stream = System.out;
        controller = Robolectric.buildActivity(EngineAlcolTest.class).setup();
        tap("go-touch");
        tap("tap-me");
        assertEquals("Tapped", text("status"));
    }
}

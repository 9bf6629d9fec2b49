package com.zendelix.alcoltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrilio.stubserver.LocalServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The data providers of views/data.xml, fed from the assets and from the local server. */
@RunWith(RobolectricTestRunner.class)
public class DataProvidersTest
{
    private ActivityController<EngineAlcolTest> controller;

    @Before
    public void setUp() throws Exception
    {
        ShadowLog.stream = System.out;
        System.setProperty("viz.server", "http://localhost:" + LocalServer.start(new File("src/test/server")) + "/");
    }

    @After
    public void tearDown()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        LocalServer.stop();
    }

    private View root()
    {
        return controller.get().getWindow().getDecorView();
    }

    private void openDataView()
    {
        controller = Robolectric.buildActivity(EngineAlcolTest.class).setup();
        tap("go-data");
    }

    private void tap(String id)
    {
        View view = MainScreenTest.findWidgetView(root(), id);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(String id)
    {
        return ((TextView)MainScreenTest.findWidgetView(root(), id)).getText().toString();
    }

    @Test
    public void xmlFromTheAssetsFillsTheListRowsAndALabel() throws Exception
    {
        openDataView();
        assertEquals("Fruit from the assets", text("xml-title"));
        Spinner list = (Spinner)MainScreenTest.findWidgetView(root(), "item-list");
        assertEquals(3, list.getCount());
        assertEquals("Cherry", list.getItemAtPosition(2));
    }
}

package com.zendelix.alcoltest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The form widgets of views/forms.xml: text input, selector, email, media picker and timer. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest
{
    private ActivityController<EngineAlcolTest> controller;

    @Before
    public void openForms()
    {
        ShadowLog.stream = System.out;
        controller = Robolectric.buildActivity(EngineAlcolTest.class).setup();
        tap("go-forms");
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

    private void tap(String id)
    {
        View v = view(id);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typingShowsInTheFieldAndTheLabel()
    {
        EditText name = (EditText)view("name");
        name.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DBG focus " + text("focus"));
        name.getEditableText().append("Ann");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("focused", text("focus"));
        assertEquals("You typed: Ann", text("echo"));
    }
}

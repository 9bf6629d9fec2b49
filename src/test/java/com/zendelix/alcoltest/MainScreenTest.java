/*
 * Launches the engine activity under Robolectric and checks that the first screen's widget views
 * carry the expected text, colours, positions and vertical stacking. Views are found by widget id
 * through a recursive walk of the decor view. The other tests in the package reuse that walk to
 * reach their widgets.
 */
package com.zendelix.alcoltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.CGSize;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app and checks the first screen that RFAppConfig.xml describes. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    /**
     * Kept in a field so tearDown can take the activity through pause, stop and destroy. It stays
     * null if the test failed before building the activity.
     */
    private ActivityController<EngineAlcolTest> controller;

    /**
     * Depth-first search from view. A view matches when it is an RFWidgetHolder whose widget id
     * equals id. Otherwise each child of a ViewGroup is searched in order, so the first match in
     * tree order wins and a non-matching holder's children are still searched. Returns null when
     * nothing below view matches.
     */
    static View findWidgetView(View view, String id)
    {
        if (view instanceof RFWidgetHolder && id.equals(((RFWidgetHolder)view).getWidget().getId()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
                View found = findWidgetView(((ViewGroup)view).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @After
    public void tearDown()
    {
        // The guard stops tearDown from throwing when a test failed before the activity existed.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void startShowsTheMainViewLabels()
    {
        // setup runs create, start, postCreate, resume and visible, so layout has happened and
        // positions can be read.
        controller = Robolectric.buildActivity(EngineAlcolTest.class).setup();
        View root = controller.get().getWindow().getDecorView();

        TextView title = (TextView)findWidgetView(root, "title");
        assertNotNull(title);
        assertEquals("Alcol Test", title.getText().toString());
        assertEquals(0xffffffff, title.getCurrentTextColor());
        // The expected position is 20 layout units converted to device pixels by CGSize, cast to
        // int because view coordinates are integers.
        assertEquals((int)CGSize.widthToDevice(20), title.getLeft());
        assertEquals((int)CGSize.heightToDevice(20), title.getTop());

        TextView subtitle = (TextView)findWidgetView(root, "subtitle");
        assertEquals(0xffffcc00, subtitle.getCurrentTextColor());

        // a vertical flow stacks its labels one under the other
        TextView line1 = (TextView)findWidgetView(root, "go-touch");
        TextView line2 = (TextView)findWidgetView(root, "go-shortcodes");
        assertEquals("Shortcodes and functions", line2.getText().toString());
        // A positive height keeps the next check from passing trivially on a zero-height first
        // line.
        assertTrue(line1.getHeight() > 0);
        assertTrue(line2.getTop() >= line1.getBottom());
    }
}

/*
 * Robolectric tests that start the EngineAlcolTest activity, tap through to the shortcodes view,
 * and then check texts whose values come from shortcodes as their source widget and data provider
 * change. The @Before method builds a fresh activity for each test, and @After tears it down. The
 * helpers find a widget's view by id through MainScreenTest.findWidgetView on the window's decor
 * view. A tap is a down and an up sent straight to the view, followed by running the main looper
 * until idle, so any action or relayout the tap queues has finished before an assertion reads a
 * text.
 */
package com.zendelix.alcoltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFUserWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The shortcodes view: shortcodes that follow their values, formatting, functions and scopes. */
@RunWith(RobolectricTestRunner.class)
public class ShortcodesTest
{
    /**
     * The activity under test, built anew before each test and destroyed after it.
     */
    private ActivityController<EngineAlcolTest> controller;

    @Before
    public void openShortcodesView()
    {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the first tap.
        controller = Robolectric.buildActivity(EngineAlcolTest.class).setup();
        // Every test in this class begins on the shortcodes view, not the main screen.
        tap("go-shortcodes");
    }

    @After
    public void tearDown()
    {
        // Winds the lifecycle down in order, so each test ends with the activity destroyed.
        controller.pause().stop().destroy();
    }

    private View view(String id)
    {
        // Gives whatever findWidgetView finds; the removal checks rely on it returning null for an
        // id with no view.
        return MainScreenTest.findWidgetView(controller.get().getWindow().getDecorView(), id);
    }

    private String text(String id)
    {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if
        // there is no view for the id.
        return ((TextView)view(id)).getText().toString();
    }

    private void tap(String id)
    {
        // The event coordinates (2, 2) are relative to this view, because the events go straight
        // to it rather than through the window.
        View view = view(id);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        // Runs the work the tap posted, so the texts read next already reflect it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shortcodesShowTheirValuesAndFollowChanges()
    {
        // Before any tap, each text is built through its shortcode from the source text "hello" or
        // from the data provider's first file.
        assertEquals("Upper: HELLO", text("sc-mirror"));
        assertEquals("Chain: upper: hello", text("sc-chain"));
        assertEquals("Data: First file", text("sc-data-name"));
        assertEquals("Nested: hello from the data", text("sc-nested"));
        assertEquals("Pick: the hello file", text("sc-picked"));

        // a text view takes up its widget's text when the page is laid out again
        tap("sc-change");
        // sc-change sets the source to "world", and every derived text below must follow it
        // without another tap.
        assertEquals("world", text("sc-source"));
        assertEquals("Upper: WORLD", text("sc-mirror"));
        assertEquals("Chain: upper: world", text("sc-chain"));
        assertEquals("Nested: world from the data", text("sc-nested"));
        // a data provider whose location reads the widget loads again
        assertEquals("Pick: the world file", text("sc-picked"));
    }

    @Test
    public void formattingNullAndBadShortcodes()
    {
        // The space in "First file" comes out as a plus in the formatted text.
        assertEquals("alcoltest First+file", text("sc-format"));
        // A shortcode whose value is null gives an empty text.
        assertEquals("", text("sc-null"));
        // an unknown name leaves the widget's tags unapplied, and the page goes on
        assertEquals("", text("sc-unknown"));
        // sc-bad's action fails; the two checks after it show that the source and its mirror are
        // left as they were.
        tap("sc-bad");
        assertEquals("hello", text("sc-source"));
        assertEquals("Upper: HELLO", text("sc-mirror"));
    }

    @Test
    public void functionsWithParametersLoadCreateAndDelete()
    {
        // sc-load calls a function with a parameter that loads the second file; both the data name
        // and the formatted text follow the new data.
        tap("sc-load");
        assertEquals("Data: Second file", text("sc-data-name"));
        assertEquals("alcoltest Second+file", text("sc-format"));
        // the provider's pending work is all counted down again
        assertEquals(0, controller.get().getLoadView().getActionRefreshCount());

        // sc-add creates a widget at run time inside the box.
        tap("sc-add");
        assertEquals("Added: hello", text("sc-added"));
        View title = view("sc-box-title");
        // The new widget sits directly below the box title, with no gap: its top equals the
        // title's bottom.
        assertEquals(title.getBottom(), view("sc-added").getTop());
        // The view and the sandbox refer to the same widget object, so the created widget is
        // registered under its id.
        assertSame(((RFWidgetHolder)view("sc-added")).getWidget(), LoadView.getCurrentSandbox().findWidgetById("sc-added"));

        tap("sc-remove");
        // Removal takes away both the view and the sandbox entry.
        assertNull(view("sc-added"));
        assertNull(LoadView.getCurrentSandbox().findWidgetById("sc-added"));
    }

    @Test
    public void userWidgetHasItsOwnScopeAndImports()
    {
        // The user widget's own provider shows the second file while the page's provider still
        // shows the first.
        assertEquals("Own: Second file", text("card-own"));
        assertEquals("Imported: First file hello", text("card-imported"));
        RFSandbox page = LoadView.getCurrentSandbox();
        RFSandbox scope = ((RFUserWidget)((RFWidgetHolder)view("sc-user")).getWidget()).getSandbox();
        // An id the user widget imports resolves to the same object from the page and from its
        // scope.
        assertSame(page.findWidgetById("sc-source"), scope.findWidgetById("sc-source"));
        assertSame(page.getDataProviderById("page-data"), scope.getDataProviderById("page-data"));
        // The user widget's sc-data is a different object from the page's sc-data.
        assertNotSame(page.getDataProviderById("sc-data"), scope.getDataProviderById("sc-data"));
        assertNotNull(scope.findWidgetById("card-own"));
        // The page cannot see card-own, and the scope cannot see sc-mirror, which it does not
        // import.
        assertNull(page.findWidgetById("card-own"));
        assertNull(scope.findWidgetById("sc-mirror"));

        tap("sc-change");
        tap("sc-load");
        // The imported text picks up both the new source text and the newly loaded file.
        assertEquals("Imported: Second file world", text("card-imported"));
    }
}

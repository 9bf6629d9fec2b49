/*
 * Robolectric tests of user widgets, whose content comes from an XML file either in the app's
 * assets or downloaded from a local HTTP server serving src/test/server. Tests that download start
 * the server and put its base URL in the viz.server system property. tearDown idles the looper,
 * destroys the activity, stops the server and clears the property, in that order. Downloads finish
 * off the main thread, so those tests sleep and idle the main looper in turn until the results
 * appear. The checks cover caller size overrides, caching, imports, copies, tag order, repeated
 * loads and the UI thread not being held by a parse.
 */
package com.zendelix.alcoltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalrilio.stubserver.LocalServer;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.CGSize;
import com.dalrilio.viz.widgets.RFUserWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** User widgets on the sample app's "User widgets" view (views/userwidgets.xml). */
@RunWith(RobolectricTestRunner.class)
public class UserWidgetsTest
{
    private ActivityController<EngineAlcolTest> controller;

    @After
    public void tearDown()
    {
        // a layout left queued would keep LoadView from posting the next test's
        shadowOf(Looper.getMainLooper()).idle();
        // controller is null when a test failed before building the activity.
        if (controller != null)
            controller.pause().stop().destroy();
        // Stopping the server and clearing the property after every test keeps one test's server
        // address from reaching the next.
        LocalServer.stop();
        System.clearProperty("viz.server");
    }

    private void startServer() throws Exception
    {
        int port = LocalServer.start(new File("src/test/server"));
        System.setProperty("viz.server", "http://localhost:" + port + "/");
    }

    /** Starts the app and taps the menu's "User widgets" line. */
    private void openUserWidgets()
    {
        controller = Robolectric.buildActivity(EngineAlcolTest.class).setup();
        tap(view("go-userwidgets"));
    }

    private void tap(View v)
    {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        // The down and up are 50 ms apart at (2, 2) within the view.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(String id)
    {
        return MainScreenTest.findWidgetView(controller.get().getWindow().getDecorView(), id);
    }

    private RFWidget widget(String id)
    {
        return ((RFWidgetHolder)view(id)).getWidget();
    }

    private String text(String id)
    {
        return ((TextView)view(id)).getText().toString();
    }

    /** Lets the downloads end and their results reach the UI thread. */
    private void waitForDownloads(String id) throws Exception
    {
        // Polls up to 100 times, 50 ms apart (about 5 s in all), until a view for id exists. A
        // further 200 ms and idle then give the page's other downloads the same chance to finish.
        for (int i = 0; i < 100 && view(id) == null; ++i) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetUserWidgetShowsInThePageWithCallerOverridesAndRaisesLoad()
    {
        openUserWidgets();

        View card = view("card");
        View cardText = view("card-text");
        // The file's widgets become children of the user widget's view.
        assertSame(card, cardText.getParent());
        assertEquals("A card from the assets", text("card-text"));
        // the file says height 40, the page's User element 60
        assertEquals((int)CGSize.heightToDevice(60), card.getHeight(), 1);
        // The load event's handler has set card-status by the time setup ends.
        assertEquals("card: loaded", text("card-status"));
    }

    @Test
    public void downloadedUserWidgetIsExpandedCachedAndNextStartComesFromTheCache() throws Exception
    {
        startServer();
        openUserWidgets();
        waitForDownloads("remote-text");

        assertEquals("Downloaded from the server", text("remote-text"));
        // caller's height 50 over the downloaded file's 30, applied when it was expanded
        assertEquals((int)CGSize.heightToDevice(50), view("remote").getHeight(), 1);
        // getLoadPath is the URL under which the text cache stores the downloaded file.
        String url = ((RFUserWidget)widget("remote")).getLoadPath();
        assertTrue(Config.getTextCache().getXmlText(url).contains("Downloaded from the server"));

        // the 404 for missing.xml leaves its widget empty and the page working
        assertEquals(0, widget("broken").getSubwidgets().length);
        // The page still answers touches after the failed download.
        tap(view("card-text"));
        assertEquals("card: touched", text("card-status"));

        // With the server stopped before the app starts again, the cache is the only source, and
        // the text appears without waiting for downloads.
        LocalServer.stop();
        controller.pause().stop().destroy();
        openUserWidgets();
        assertEquals("Downloaded from the server", text("remote-text"));
    }

    @Test
    public void importsMakeOuterProvidersAndWidgetsVisibleAndSkipUnknownNames()
    {
        // Cleared so that the log checks at the end see only this test's lines.
        ShadowLog.clear();
        openUserWidgets();

        assertEquals("Hello from the page", text("imported-greeting"));
        assertEquals("outside: card: loaded", text("imported-status"));
        // its own provider ran once its widgets existed
        assertEquals("Its own data provider", text("own-data"));

        RFUserWidget importer = (RFUserWidget)widget("importer");
        // Unknown import names are skipped: lookups give null, and a warning naming each one is
        // logged under RFLayoutWidget.
        assertNull(importer.getSandbox().getDataProviderById("nosuch"));
        assertNull(importer.getSandbox().findWidgetById("nowidget"));
        // an outer id that was not imported stays out of its scope
        assertNull(importer.getSandbox().findWidgetById("userwidgets-title"));
        // The widget's own lookup finds the imported greeting provider and reports it as imported.
        assertTrue(importer.isImportedDatasource(importer.findDataProviderById("greeting")));
        assertTrue(ShadowLog.getLogsForTag("RFLayoutWidget").toString().contains("non-existent dataProvider nosuch"));
        assertTrue(ShadowLog.getLogsForTag("RFLayoutWidget").toString().contains("non-existent widget nowidget"));
    }

    @Test
    public void copiesOfOneUserWidgetKeepSeparateState() throws Exception
    {
        openUserWidgets();
        RFUserWidget importer = (RFUserWidget)widget("importer");
        // Two copies of the same user widget, each given views with the activity as context.
        RFUserWidget first = (RFUserWidget)importer.copy();
        RFUserWidget second = (RFUserWidget)importer.copy();
        first.realizeView(controller.get());
        second.realizeView(controller.get());

        // Each copy has its own sandbox and its own provider, and that provider's parent is the
        // copy that holds it.
        assertNotSame(first.getSandbox(), second.getSandbox());
        assertNotSame(first.findDataProviderById("own"), second.findDataProviderById("own"));
        assertSame(first, first.findDataProviderById("own").getParent());
        // the imported provider is a copy of the page's too
        assertNotSame(importer.findDataProviderById("greeting"), first.findDataProviderById("greeting"));

        // A change in the first copy's sandbox stays there; the second copy and the original keep
        // the provider's text.
        first.getSandbox().findWidgetById("own-data").setProperty("text", "first");
        assertEquals("first", first.getSandbox().findWidgetById("own-data").getProperty("text"));
        assertEquals("Its own data provider", second.getSandbox().findWidgetById("own-data").getProperty("text"));
        assertEquals("Its own data provider", importer.getSandbox().findWidgetById("own-data").getProperty("text"));
    }

    @Test
    public void internalTagsComeFirstSoTheCallersWinOnEveryUpdate()
    {
        openUserWidgets();
        RFUserWidget card = (RFUserWidget)widget("card");

        // the file's tags first, the page's after them
        List<TagValue> tags = card.getTagValues();
        // The first height in the list is the file's 40; searching only the tags after it finds
        // the page's 60.
        TagValue internal = TagValue.find("height", tags);
        TagValue caller = TagValue.find("height", card.getTagValues().subList(tags.indexOf(internal) + 1, tags.size()));
        assertEquals("40", internal.mValue);
        assertEquals("60", caller.mValue);

        // update applies the tags again in list order, so the caller's later value wins; the
        // immediate layout makes the new height readable without idling.
        card.update();
        LoadView.layoutImmediate(controller.get().getLoadView().getMainWidget());
        assertEquals((int)CGSize.heightToDevice(60), view("card").getHeight(), 1);
    }

    @Test
    public void theSameLoadFromDoesNotLoadTwice()
    {
        openUserWidgets();
        RFUserWidget card = (RFUserWidget)widget("card");
        // Marks card-status, so a second load event would overwrite the mark.
        widget("card-status").setProperty("text", "changed");

        // The same path as the current one, only with spaces around it, which counts as unchanged.
        card.setProperty("load-from", " userwidgets/card.xml ");
        shadowOf(Looper.getMainLooper()).idle();

        // no new parse: the same child, and no second load event
        assertEquals(1, card.getSubwidgets().length);
        assertEquals("changed", widget("card-status").getProperty("text"));
    }

    @Test
    public void loadIsRaisedOnlyForAFileThatLoadedAndABrokenOneIsNotCached() throws Exception
    {
        startServer();
        openUserWidgets();
        RFUserWidget card = (RFUserWidget)widget("card");
        // no such asset, and a download whose own tags name an unknown id
        for (String file : new String[] { "userwidgets/missing.xml", "userwidgets/badtag.xml" }) {
            // The mark is set again before each file, so each pass checks only its own load.
            widget("card-status").setProperty("text", "changed");
            card.setProperty("load-from", file);
            // 300 ms lets the lookup or download end before idling; the message names the file if
            // the check fails.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(file, "changed", text("card-status"));
        }
        // card's load path, from the last attempt with badtag.xml, has no text in the cache.
        assertNull(Config.getTextCache().getXmlText(card.getLoadPath()));
    }

    @Test
    public void downloadArrivingWhileAMapViewIsShownDoesNotBlockTheUiThread() throws Exception
    {
        startServer();
        controller = Robolectric.buildActivity(EngineAlcolTest.class).setup();
        // with no idling between, the download's answer waits until the map view has been asked for
        for (String id : new String[] { "go-userwidgets", "go-map" }) {
            View v = view(id);
            long t = SystemClock.uptimeMillis();
            // Both events share one timestamp, and nothing idles between the taps, so the work of
            // opening each view stays queued.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2, 2, 0));
            // A back press right after each tap queues the leaving of the view as well.
            controller.get().onBackPressed();
        }
        // a blocked UI thread is let go after 3 s
        new Thread(() -> {
            // After 3 s this thread wakes every waiter on LoadView's parse wait object, letting
            // the UI thread go if it is waiting there.
            try { Thread.sleep(3000); } catch (InterruptedException ex) {}
            synchronized (LoadView.getParseWaitObject()) { LoadView.getParseWaitObject().notifyAll(); }
        }).start();
        // Half a second for the download's answer to arrive before the queued work runs.
        Thread.sleep(500);
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling must end in under 2 s, well before the 3 s release, so the UI thread never waited
        // on the parse object.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }
}

/*
 * Drives the engine activity to the map activity it launches, then checks the map overlay's
 * markers, their icons, hit testing, back navigation and the page events run on return. A local
 * stub server is started for each test, and its address is published as viz.server before any
 * activity is built. openMap fills the mapView and overlay fields that the tests then read.
 * tearDown destroys the map activity before the engine one and then stops the server.
 */
package com.zendelix.alcoltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalrilio.stubserver.LocalServer;
import com.dalrilio.viz.maps.RFMapItem;
import com.dalrilio.viz.maps.RFMapOverlay;
import com.dalrilio.viz.views.RFMapView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The map view: it runs on MapAlcolTest, its markers come from the rows of places.json. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest
{
    private ActivityController<EngineAlcolTest> engine;
    /**
     * Both activities are kept so tearDown can end whichever exist. A test that has already
     * destroyed the map sets this to null.
     */
    private ActivityController<MapAlcolTest> map;
    private RFMapView mapView;
    private RFMapOverlay<?> overlay;

    @Before
    public void setUp() throws Exception
    {
        // Serves files from src/test/server on the port LocalServer returns.
        int port = LocalServer.start(new File("src/test/server"));
        System.setProperty("viz.server", "http://localhost:" + port + "/");
    }

    @After
    public void tearDown()
    {
        if (map != null)
            map.pause().stop().destroy();
        if (engine != null)
            engine.pause().stop().destroy();
        LocalServer.stop();
    }

    /**
     * Sends a down and an up at the same point and time, which the view takes as a tap. It then
     * drains the main looper so anything the touch posted has run before the caller checks.
     */
    private static void tap(View view, float x, float y)
    {
        long t = SystemClock.uptimeMillis();
        // x and y are relative to the view the event is dispatched to.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the links to a map view, follows the app to the activity it starts and waits for the markers and their icons. */
    private void openMap(String... links) throws Exception
    {
        engine = Robolectric.buildActivity(EngineAlcolTest.class).setup();
        for (String link : links)
            tap(MainScreenTest.findWidgetView(engine.get().getWindow().getDecorView(), link), 5, 5);
        // Under Robolectric the tap only records the intent. The activity it names is built by
        // hand from that intent below.
        Intent started = shadowOf(engine.get()).getNextStartedActivity();
        assertEquals(MapAlcolTest.class.getName(), started.getComponent().getClassName());
        // Pausing the engine before building the map and stopping it afterwards follows the
        // platform's order when one activity replaces another.
        engine.pause();
        map = Robolectric.buildActivity(MapAlcolTest.class, started).setup();
        engine.stop();
        mapView = (RFMapView)MainScreenTest.findWidgetView(map.get().getWindow().getDecorView(), "map-widget");
        // The first overlay is the one holding the rows' markers.
        overlay = (RFMapOverlay<?>)mapView.getOverlays().get(0);
        // Polls up to 200 times at 20 ms, about 4 s, until at least two items exist and the second
        // has its marker. Icons arrive from background loads that post back through the main
        // looper. On timeout the loop simply ends and the assertions that follow fail.
        for (int i = 0; i < 200 && (overlay.size() < 2 || overlay.getItems().get(1).getMarker(0) == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String picked()
    {
        // Text of the label that the marker touch actions write to.
        return ((TextView)MainScreenTest.findWidgetView(map.get().getWindow().getDecorView(), "map-picked")).getText().toString();
    }

    @Test
    public void mapViewShowsTheRowsWithTheirIconsAndBackReturns() throws Exception
    {
        openMap("go-map");
        assertEquals("Harbour", overlay.getItems().get(0).getTitle());
        // one icon from the assets, one downloaded from the server: 24x24, not the default pin
        for (RFMapItem item : overlay.getItems()) {
            assertNotSame(overlay.getDefaultMarker(), item.getMarker(0));
            assertEquals(24, item.getMarker(0).getIntrinsicWidth());
        }

        // Back finishes the map activity, and the engine activity's widgets are still found
        // underneath.
        map.get().onBackPressed();
        assertTrue(map.get().isFinishing());
        assertNotNull(MainScreenTest.findWidgetView(engine.get().getWindow().getDecorView(), "go-map"));
    }

    @Test
    public void downloadedIconOfARowFromAnAssetIsOnItsMarker() throws Exception
    {
        openMap("go-map-assets");
        assertEquals("Station", overlay.getItems().get(1).getTitle());
        assertEquals(24, overlay.getItems().get(1).getMarker(0).getIntrinsicWidth());
        // the provider loads with the page and the markers are built once: one request for the icon, not two sharing a stream
        assertEquals(1, ShadowLog.getLogsForTag("RFMapOverlay").stream().filter(l -> l.msg.equals("initiating request for map/pin-blue.png")).count());
    }

    @Test
    public void backFromTheMapRunsThePageEventsOfTheViewUnderneath() throws Exception
    {
        // The touch view's link leads to the map, so back has to fire page events on that view.
        openMap("go-touch", "to-map");
        map.get().onBackPressed();
        // The map activity is torn down here and nulled so tearDown does not destroy it twice. The
        // engine is then restarted and resumed, as it would be when it returns to the front.
        map.pause().stop().destroy();
        map = null;
        engine.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        String log = ((TextView)MainScreenTest.findWidgetView(engine.get().getWindow().getDecorView(), "page-log")).getText().toString();
        // The message argument shows the whole log if the suffix does not match. The required
        // order is the disappear events, then the appear events, then page-changed.
        assertTrue(log, log.endsWith("will-disappear disappeared will-appear appeared page-changed"));
    }

    @Test
    public void tapOnAMarkerMakesItCurrentAndRunsTheTouchActions() throws Exception
    {
        openMap("go-map");
        Point pt = mapView.getProjection().toPixels(overlay.getItems().get(1).getPoint(), null);
        // the marker stands above its point
        tap(mapView, pt.x, pt.y + 2);
        // Two pixels below the point misses the marker, so the label keeps its initial text.
        assertEquals("Tap a marker", picked());
        // Twelve pixels above the point lands on the icon, so the touch actions write the row's
        // title and text.
        tap(mapView, pt.x, pt.y - 12);
        assertEquals("Station: icon downloaded", picked());
        // With a 24-pixel icon, 11 pixels right of the point still hits item 1 and 13 pixels
        // misses, giving -1. This fits an icon centred on its point, 12 pixels to either side.
        assertEquals(1, overlay.getHitTestIndex(pt.x + 11, pt.y - 1));
        assertEquals(-1, overlay.getHitTestIndex(pt.x + 13, pt.y - 1));
    }

    @Test
    public void itemWhoseCoordinatesDoNotParseIsLeftOut() throws Exception
    {
        openMap("go-map");
        // places.json has three rows; the second one's latitude is "north", the rows after it still come
        assertEquals(2, overlay.size());
        assertEquals("Station", overlay.getItems().get(1).getTitle());
    }
}

package com.zendelix.alcoltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrilio.stubserver.LocalServer;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.cache.TextCache;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.dataproviders.RFJSONDataProvider;
import com.dalrilio.viz.exceptions.RFDataProviderException;
import com.dalrilio.viz.network.NetworkOperation;
import com.dalrilio.viz.network.WebServiceHelper;
import com.dalrilio.viz.util.FileUtility;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The data providers of views/data.xml, fed from the assets and from the local server. */
@RunWith(RobolectricTestRunner.class)
public class DataProvidersTest
{
    private ActivityController<EngineAlcolTest> controller;

    @Before
    public void setUp() throws Exception
    {
        System.setProperty("viz.server", "http://localhost:" + LocalServer.start(new File("src/test/server")) + "/");
    }

    @After
    public void tearDown()
    {
        close();
        LocalServer.stop();
        LoadView.setAllowCaching(true);
    }

    private void close()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
    }

    private View root()
    {
        return controller.get().getWindow().getDecorView();
    }

    private void openDataView(boolean fClearCache)
    {
        controller = Robolectric.buildActivity(EngineAlcolTest.class);
        controller.get().fClearCache = fClearCache;
        controller.setup();
        tap("go-data");
        idle();
    }

    /** Touches the widget; what the touch starts runs before the main looper idles. */
    private void tap(String id)
    {
        View view = MainScreenTest.findWidgetView(root(), id);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(String id)
    {
        return ((TextView)MainScreenTest.findWidgetView(root(), id)).getText().toString();
    }

    /** Lets the network and the background threads answer until the label shows the text. */
    private void waitFor(String id, String expected) throws InterruptedException
    {
        for (int i = 0; i < 400 && !text(id).equals(expected); i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(expected, text(id));
    }

    private RFDataProvider provider(String id)
    {
        return LoadView.getCurrentSandbox().getDataProviderById(id);
    }

    private boolean dialogShowing()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    @Test
    public void xmlFromTheAssetsFillsTheListRowsAndALabel()
    {
        openDataView(false);
        assertEquals("Fruit from the assets", text("xml-title"));
        Spinner list = (Spinner)MainScreenTest.findWidgetView(root(), "item-list");
        assertEquals(3, list.getCount());
        assertEquals("Cherry", list.getItemAtPosition(2));
    }

    @Test
    public void jsonOverHttpFillsWidgetsWithProgressAndEvents() throws Exception
    {
        openDataView(false);
        tap("b-get");
        assertTrue(dialogShowing());
        waitFor("status", "get: success");
        waitFor("finished", "load-finished: get");
        waitFor("get-result", "GET: GET q=hello world x-token=abc");
        assertEquals("auth: Basic dGVzdGVyOnNlY3JldA==", text("auth-result"));
        assertFalse(dialogShowing());

        tap("b-post");
        waitFor("post-result", "POST: POST name=Ann");
        tap("b-body");
        waitFor("body-result", "body: {\"a\":1} application/json");
        tap("b-delete");
        waitFor("delete-result", "DELETE: DELETE /echo/item/7");
    }

    @Test
    public void anErrorStatusOrNoServerGivesFailedAndTheAppGoesOn() throws Exception
    {
        openDataView(false);
        tap("b-noserver");
        assertFalse(dialogShowing());   // hide-activity-indicator
        waitFor("status", "noserver: failed");
        tap("b-error");
        waitFor("status", "error: failed");
        waitFor("finished", "load-finished: error");
        assertFalse(dialogShowing());

        LocalServer.stop();
        tap("b-get");
        waitFor("status", "get: failed");
        assertFalse(dialogShowing());
        assertEquals("Fruit from the assets", text("xml-title"));
    }

    @Test
    public void allowCacheServesTheResponseWhenTheServerIsGoneUntilTheHostClearsIt() throws Exception
    {
        openDataView(false);
        tap("b-cached");
        waitFor("cached-result", "cached: kept in the cache");
        close();
        LocalServer.stop();

        openDataView(false);
        tap("b-cached");
        waitFor("cached-result", "cached: kept in the cache");
        assertEquals("cached: success", text("status"));
        close();

        openDataView(true);
        tap("b-cached");
        waitFor("status", "cached: failed");
    }

    @Test
    public void refreshRefetchesAndTheReferenceProviderFollowsItsSource() throws Exception
    {
        openDataView(false);
        tap("b-get");
        waitFor("ref-result", "ref: /echo/get");
        provider("get").setProperty("submit_value.q", "again");
        tap("b-get");
        waitFor("get-result", "GET: GET q=again x-token=abc");
    }

    @Test
    public void aDownloadIsSavedExtractedAndDeletedInsideTheAppFilesOnly() throws Exception
    {
        openDataView(false);
        File files = controller.get().getFilesDir();
        File archive = new File(files, "downloads/archive.zip");
        tap("b-download");
        waitFor("status", "download: success");
        assertEquals(new File("src/test/server/data/archive.zip").length(), archive.length());

        tap("b-extract");
        waitFor("status", "extraction-finished");
        assertEquals("Hello from the archive\n", new String(Files.readAllBytes(new File(files, "extracted/readme.txt").toPath())));

        tap("b-deletefile");
        assertFalse(archive.exists());
        tap("b-extract");
        waitFor("status", "extraction-failed");

        File outside = new File(files.getParentFile(), "outside.txt");
        Files.write(outside.toPath(), "keep".getBytes());
        RFPropertiesImpl params = new RFPropertiesImpl();
        params.setStringProperty("file-path", "docs://../outside.txt");
        assertFalse(provider("download").applyFunction("delete-file", params));
        assertTrue(outside.exists());
    }

    @Test
    public void aMultipartUploadReachesTheServerWithItsFile() throws Exception
    {
        openDataView(false);
        tap("b-download");
        waitFor("status", "download: success");
        tap("b-upload");
        waitFor("upload-result", "upload: archive.zip 141 bytes, note=zip");
    }

    @Test
    public void jsonBecomesXmlWithItemsNestingAndOnlyCharactersXmlHolds() throws Exception
    {
        RFJSONDataProvider json = new RFJSONDataProvider(null, "JSONDataProvider");
        json.handleData("{\"list\":[1,[2,3],{\"k\":\"v\"}],\"a b\":\"x<&>\\u0001y*\",\"n\":null,\"1st key\":\"d\"}");
        assertEquals(3, json.getCount("/root/list/item"));
        assertEquals("3", json.getString("/root/list/item[2]/item[2]"));
        assertEquals("v", json.getStringValue("/root/list/item", "k", 2));
        assertEquals("x<&>y*", json.getString("/root/a_b"));
        assertEquals(1, json.getCount("/root/n"));
        assertEquals("d", json.getString("/root/_1st_key"));
    }

    @Test
    public void xpathReadsOnAMissingDocumentOrPath() throws Exception
    {
        RFJSONDataProvider json = new RFJSONDataProvider(null, "JSONDataProvider");
        assertEquals("", json.getString("/root/a"));
        assertNull(json.getStringValue("/root/a", 0));
        assertEquals(-1, json.getCount("/root/a"));
        assertNull(json.getStringList("/root", "a"));

        json.handleData("{\"a\":[\"x\",\"y\"]}");
        assertEquals("", json.getString("/root/none"));
        assertEquals("", json.getStringValue("/root/a/item", 5));
        assertEquals("", json.getStringValue("/root/a/item", "none", 0));
        assertEquals(0, json.getCount("/root/none"));
        assertNull(json.getStringList("/root", "none"));
        assertEquals("y", json.getStringList("/root/a", "item")[1]);
        assertEquals("", json.getString("/root["));
        try {
            json.getCount("/root[");
            assertTrue(false);
        }
        catch (RFDataProviderException expected) {
        }
    }

    @Test
    public void theConditionedUrlReencodesEachQueryValue() throws Exception
    {
        assertEquals("http://h/p?x=1+2&y=&z=a%26b", new WebServiceHelper("http://h/p?x=1 2&y=&z=a%26b").getConditionedURL());
        assertEquals("http://h/a%20b", new WebServiceHelper("http://h/a%20b").getConditionedURL());
        assertEquals("http://h/p?t=YQ%3D%3D&x=1", new WebServiceHelper("http://h/p?t=YQ==&x=1").getConditionedURL());
    }

    @Test
    public void eachMergedHandlerReadsTheWholeResponseWithTheAddedParameter() throws Exception
    {
        final List<String> bodies = new ArrayList<String>();
        Handler reader = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                try {
                    bodies.add(FileUtility.readToString(((HttpURLConnection)msg.obj).getInputStream()));
                }
                catch (Exception ex) {
                    bodies.add(ex.toString());
                }
            }
        };
        NetworkOperation op = new NetworkOperation(System.getProperty("viz.server") + "echo/merged", reader);
        op.addHandlers(Collections.singletonList(reader));
        op.addQueryParameter("t", "YQ==");
        assertTrue(op.runInternal());
        idle();
        assertTrue(bodies.get(0), bodies.get(0).contains("\"query\":{\"t\":\"YQ==\"}"));
        assertEquals(bodies.get(0), bodies.get(1));
    }

    @Test
    public void theCacheKeepsOnlyTheNewestFilesWithinTheLimits() throws Exception
    {
        TextCache cache = new TextCache(RuntimeEnvironment.getApplication());
        cache.addText("http://h/old", "old");
        for (File file : new File(RuntimeEnvironment.getApplication().getCacheDir(), "textcache").listFiles())
            file.setLastModified(System.currentTimeMillis() - 60000);
        cache.addText("http://h/new", "new text");

        cache.clearCache(RuntimeEnvironment.getApplication(), 1, 5, 3);
        assertNull(cache.getXmlText("http://h/new"));    // over the byte limit
        assertEquals("old", cache.getXmlText("http://h/old"));
        cache.addText("http://h/new", "new text");
        cache.clearCache(RuntimeEnvironment.getApplication(), 1, 1, 100);
        assertNull(cache.getXmlText("http://h/old"));    // only the newest one kept
        assertEquals("new text", cache.getXmlText("http://h/new"));
        cache.clearCache(RuntimeEnvironment.getApplication(), 0, 0, 5242880);
        assertNull(cache.getXmlText("http://h/new"));
    }
}

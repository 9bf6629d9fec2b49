/*
 * Exercises the media view's image, html, movie and PDF widgets against a local stub server,
 * reading widget properties, Android view state and Robolectric shadows. The main looper is
 * paused, so posted work runs only when idle or idleFor is called. The tap, idle and awaitProperty
 * helpers decide how far it advances, and idle also passes the views to AppStart.giveSurfaces
 * together with the surfaced set. setUp starts the server, publishes its address, registers sample
 * movies, launches the engine activity and opens the media view; tearDown reverses these steps.
 */
package com.zendelix.alcoltest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalrilio.stubserver.LocalServer;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.views.RFPDFView;
import com.dalrilio.viz.views.RFSimpleFrame;
import com.dalrilio.viz.widgets.CGSize;
import com.dalrilio.viz.widgets.RFImageWidget;
import com.dalrilio.viz.widgets.RFMovieWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** The media view: image, html, movie and PDF widgets, as the app shows them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppStart.ShadowPlacedWebView.class)
public class MediaWidgetsTest
{
    private ActivityController<EngineAlcolTest> controller;
    private String server;
    /**
     * Passed to every giveSurfaces call, so its contents carry over from one idle to the next
     * within a test.
     */
    private final Set<View> surfaced = new HashSet<View>();

    @Before
    public void setUp() throws Exception
    {
        // The address keeps its trailing slash, so tests append relative paths such as
        // media/page.html directly.
        server = "http://localhost:" + LocalServer.start(new File("src/test/server")) + "/";
        System.setProperty("viz.server", server);
        AppStart.addSampleMovies(server);
        controller = Robolectric.buildActivity(EngineAlcolTest.class).setup();
        // On the paused looper, the launch's posted work runs only here. The idle after the tap
        // lets the media view finish opening before any test starts.
        idle(0);
        tap("go-media");
        idle(0);
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
        LocalServer.stop();
        // Cleared so the server address, or the unreachable one a test sets, does not carry into
        // later tests in the same JVM.
        System.clearProperty("viz.server");
    }

    private View root()
    {
        return controller.get().getWindow().getDecorView();
    }

    private View view(String id)
    {
        return MainScreenTest.findWidgetView(root(), id);
    }

    private RFWidget widget(String id)
    {
        return ((RFWidgetHolder)view(id)).getWidget();
    }

    /** Touches the widget's view; the looper runs only what the touch left to it after. */
    private void tap(String id)
    {
        View v = view(id);
        int[] o = new int[2];
        // Window coordinates match the root decor view's, so the events go to the root 2 pixels
        // inside the widget's top-left corner and reach the widget through normal dispatch.
        v.getLocationInWindow(o);
        long t = SystemClock.uptimeMillis();
        root().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, o[0] + 2, o[1] + 2, 0));
        // Advances the paused clock 50 ms between down and up. Nothing the up posts runs until the
        // caller idles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The up's event time is t+50, matching the clock that idleFor has just advanced.
        root().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, o[0] + 2, o[1] + 2, 0));
    }

    private void idle(long ms)
    {
        // Runs the tasks due within ms, hands surfaces to the views now present, then runs
        // whatever that posted. With idle(0), only tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppStart.giveSurfaces(root(), surfaced);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (downloads) finish until the widget's property reads value. */
    private void awaitProperty(String id, String name, String value) throws Exception
    {
        // Polls up to 100 times at 50 ms, about 5 s. Each sleep lets background threads finish,
        // and each idle runs what they posted. The final assert reports the last value if the wait
        // times out.
        for (int i = 0; i < 100 && !value.equals(widget(id).getProperty(name)); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertEquals(value, widget(id).getProperty(name));
    }

    @Test
    public void imagesComeFromTheAssetsDeviceFileAndServerThenTheCache() throws Exception
    {
        // Images from the asset, device and file locations are in place right after setup.
        // img-missing also holds a drawable while the status reports it was not found.
        for (String id : new String[] { "img-asset", "img-device", "img-file", "img-missing" })
            assertNotNull(id, ((ImageView)view(id)).getDrawable());
        assertEquals("image: img-missing not found", widget("media-status").getProperty("text"));

        // While the download is pending, the view is a frame whose second child is a progress bar.
        // Once the image has loaded, the view is an ImageView with a drawable.
        tap("img-download");
        assertTrue(view("img-http") instanceof RFSimpleFrame);
        assertTrue(((RFSimpleFrame)view("img-http")).getChildAt(1) instanceof ProgressBar);
        awaitProperty("media-status", "text", "image: img-http loaded");
        assertNotNull(((ImageView)view("img-http")).getDrawable());

        tap("img-again");
        assertNotNull(((ImageView)view("img-cached")).getDrawable());
    }

    @Test
    public void saveImageWritesThePicture() throws Exception
    {
        tap("img-save");
        idle(0);
        assertEquals("image: saved", widget("media-status").getProperty("text"));
        // Exactly one file lands in the public DCIM directory, and it decodes to 80 pixels wide.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertEquals(1, saved.length);
        assertEquals(80, BitmapFactory.decodeStream(new FileInputStream(saved[0])).getWidth());
    }

    @Test
    public void imageSourcesThatFailRaiseImageNotFound() throws Exception
    {
        RFWidget img = widget("img-missing");
        // Each source fails in a different way: a file that is not a picture, a file path that
        // does not exist, and a server nothing answers on.
        String[] failing = { "media/sample.txt", "file://src/test/server/media/none.png", "media/elsewhere.png" };
        for (String image : failing) {
            // The status is reset first so awaitProperty waits for this attempt's message rather
            // than finding the previous one.
            widget("media-status").setProperty("text", "-");
            if (image.equals("media/elsewhere.png"))
                System.setProperty("viz.server", "http://localhost:1/");  // nothing listens there
            img.setProperty("image", image);
            awaitProperty("media-status", "text", "image: img-missing not found");
            // No progress frame is left in place of the image after the failure.
            assertFalse(view("img-missing") instanceof RFSimpleFrame);
        }
    }

    @Test
    public void imageSizeFollowsMaxSizeAndStretch()
    {
        RFImageWidget img = (RFImageWidget)widget("img-max");
        CGSize size = img.getPreferredSizeForLayoutSize(new CGSize(320, 480));
        // an 80x60 picture within 40x40 keeps its aspect ratio
        assertEquals(40, size.width, 1);
        assertEquals(30, size.height, 1);
        // 50% of a 100-wide layout caps the width at 50. The unparsable max-height gives a height
        // of 0.
        img.setProperty("max-width", "50%");
        img.setProperty("max-height", "tall");
        assertEquals(0, img.getPreferredSizeForLayoutSize(new CGSize(100, 480)).height, 0.01);
        img.setProperty("max-height", "480");
        // With max-height 480, the 50% width cap applies again, giving 50.
        assertEquals(50, img.getPreferredSizeForLayoutSize(new CGSize(100, 480)).width, 1);

        // img-stretch fills both dimensions, ignoring aspect, while img-asset is cropped around
        // its centre.
        assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView)view("img-stretch")).getScaleType());
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView)view("img-asset")).getScaleType());
    }

    @Test
    public void htmlLoadsPagesAndReportsThem() throws Exception
    {
        WebView asset = (WebView)view("html-asset");
        assertEquals("file:///android_asset/media/page.html", shadowOf(asset).getLastLoadedUrl());
        assertEquals(server + "media/page.html", shadowOf((WebView)view("html-server")).getLastLoadedUrl());
        WebView inline = (WebView)view("html-inline");
        assertEquals(server + "media/page.html", shadowOf(inline).getLastLoadDataWithBaseURL().baseUrl);
        // The inline page's style block is closed inside the head that the widget builds around
        // the content.
        assertTrue(shadowOf(inline).getLastLoadDataWithBaseURL().data.contains("h3{color:#ffcc00}</style></head>"));

        // Robolectric's web view loads nothing, so the client's callbacks are called by hand.
        WebViewClient client = shadowOf(asset).getWebViewClient();
        client.onPageStarted(asset, asset.getUrl(), null);
        assertEquals("html: loading", widget("html-status").getProperty("text"));
        client.onPageFinished(asset, asset.getUrl());
        assertEquals("html: file:///android_asset/media/page.html", widget("html-status").getProperty("text"));

        // a link loads in place here, and opens in another app from the server's page
        String other = "file:///android_asset/media/other.html";
        // Returning false lets the web view load the link itself, and the widget records the link.
        assertFalse(client.shouldOverrideUrlLoading(asset, other));
        assertEquals(other, widget("html-asset").getProperty("last-user-followed-link"));
        WebView remote = (WebView)view("html-server");
        // Returning true means the widget handled the URL itself, and the activity it started is a
        // VIEW intent.
        assertTrue(shadowOf(remote).getWebViewClient().shouldOverrideUrlLoading(remote, server + "media/remote.png"));
        Intent viewer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());

        // The shadow's history is filled by hand so back has a page to return to. Afterwards
        // can-go-forward reads YES.
        shadowOf(asset).pushEntryToHistory("file:///android_asset/media/page.html");
        shadowOf(asset).pushEntryToHistory(other);
        tap("html-back");
        assertEquals("file:///android_asset/media/page.html", asset.getUrl());
        assertEquals("YES", widget("html-asset").getProperty("can-go-forward"));

        // A host lookup error on the server page changes the shared html status to error.
        shadowOf(remote).getWebViewClient().onReceivedError(remote, WebViewClient.ERROR_HOST_LOOKUP, "no host", server);
        assertEquals("html: error", widget("html-status").getProperty("text"));
    }

    @Test
    public void moviesPlayPauseSeekStopAndOpenElsewhere() throws Exception
    {
        RFMovieWidget movie = (RFMovieWidget)widget("movie");
        // tap leaves the click to the looper, so idle is needed before the play state is checked.
        tap("movie-play");
        idle(0);
        assertTrue(movie.isPlaying());
        assertTrue(movie.getMediaPlayer().isLooping());
        tap("movie-seek");
        idle(0);
        // The seek lands at 5000 ms, give or take 100.
        assertEquals(5000, movie.getCurrentPosition(), 100);
        tap("movie-pause");
        assertFalse(movie.isPlaying());
        assertEquals("movie: paused", widget("movie-status").getProperty("text"));
        tap("movie-stop");
        assertEquals("movie: stopped", widget("movie-status").getProperty("text"));

        // from the server: it plays once prepared, and tells of its buffering
        assertTrue(((RFMovieWidget)widget("movie-url")).isPlaying());
        // Clock steps of 600 ms and then 500 ms more move the server movie's status from buffering
        // to buffered.
        idle(600);
        assertEquals("movie: movie-url playing, buffering", widget("movie-status").getProperty("text"));
        idle(500);
        assertEquals("movie: movie-url playing, buffered", widget("movie-status").getProperty("text"));

        tap("movie-open");
        Intent viewer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(server + "media/remote.mp4", viewer.getDataString());
        // while its links open in another app, the movie's functions do nothing
        movie.setProperty("open-links-externally", "YES");
        tap("movie-play");
        idle(0);
        assertFalse(movie.isPlaying());
        // Null shows that the play tap started no further activity.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void pdfWidgetsMakeTheirViews()
    {
        RFPDFView pdf = (RFPDFView)view("pdf");
        // The PDF view is 100 layout units wide in device pixels.
        assertEquals((int)CGSize.widthToDevice(100), pdf.getWidth());
        assertTrue(view("pdf-file") instanceof RFPDFView);
    }

    @Test
    public void failedOrReplacedDownloadsRaiseNotFoundAndEndTheirWork() throws Exception
    {
        RFImageWidget img = (RFImageWidget)widget("img-http");
        // a picture the server lacks: its stream fails with a 404
        img.setProperty("image", server + "media/none.png");
        // A failed download drops the progress frame, just as a failed local source does.
        awaitProperty("media-status", "text", "image: img-http not found");
        assertFalse(view("img-http") instanceof RFSimpleFrame);
        // a download replaced by another before it arrives
        img.setProperty("image", server + "media/remote.png");
        img.setProperty("image", server + "media/photo.png");
        awaitProperty("media-status", "text", "image: img-http loaded");
        // Polls until the load view has no refresh actions left, which shows the replaced download
        // also ended its work.
        for (int i = 0; i < 100 && img.getLoadView().getActionRefreshCount() > 0; i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertEquals(0, img.getLoadView().getActionRefreshCount());
    }

    @Test
    public void savedImageIsHandedToTheMediaScanner()
    {
        tap("img-save");
        idle(0);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertEquals("image: saved", widget("media-status").getProperty("text"));
        // The saved file's path is among those Robolectric recorded for media scanner connections.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
    }

    @Test
    public void recycledImagesLoadAgainAndThePlaceholderSurvives()
    {
        // memory runs low, then the app comes back to the front
        LoadView.onLowMemory(controller.get());
        // Pause then resume is how the app returns to the front, and the asset image holds a
        // bitmap again afterwards.
        controller.pause().resume();
        assertNotNull(((BitmapDrawable)((ImageView)view("img-asset")).getDrawable()).getBitmap());

        RFImageWidget missing = (RFImageWidget)widget("img-missing");
        // Pointing at a device picture that does not exist keeps the placeholder shown, and its
        // bitmap must still be usable.
        missing.setProperty("image", "device://media/gone.png");
        Bitmap placeholder = ((BitmapDrawable)((ImageView)view("img-missing")).getDrawable()).getBitmap();
        assertFalse(placeholder.isRecycled());
    }

    /** Started again, on its surface or on a new one, a server movie plays once it is prepared. */
    @Test
    public void aServerMovieStartedAgainPlaysOncePrepared() throws Exception
    {
        RFMovieWidget movie = (RFMovieWidget)widget("movie-url");
        // Runs twice, so start is tried on a player that is already started and on one that stop
        // released.
        for (String before : new String[] { "start", "stop" }) {
            // its player keeps to its states as a phone's does; stop releases it, start makes one
            shadowOf(movie.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            movie.applyFunction(before, null);
            // Reset after the first call, so the assertion sees only what the second start wrote.
            widget("movie-status").setProperty("text", "-");
            movie.applyFunction("start", null);
            // Set again because after stop, start creates a new player that the earlier call never
            // configured.
            shadowOf(movie.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            // First the work already due runs, then 200 ms more for work scheduled after
            // preparation.
            idle(0);
            idle(200);
            assertTrue(movie.isPlaying());
            assertEquals("movie: movie-url playing", widget("movie-status").getProperty("text"));
            // No activity starts, so the movie plays in place.
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
        }
    }

    @Test
    public void aPdfWhoseAssetIsMissingStaysEmpty() throws Exception
    {
        widget("pdf").setProperty("pdf-location", "device://media/none.pdf");
        // The view stays an RFPDFView after the missing location is set; nothing replaces it.
        assertTrue(view("pdf") instanceof RFPDFView);
    }

    @Test
    public void htmlContentTemplateFollowsAutoFormatAndAnUnopenedLinkLeavesTheAppRunning()
    {
        WebView inline = (WebView)view("html-inline");
        String page = shadowOf(inline).getLastLoadDataWithBaseURL().data;
        // the style attribute is closed before the head, and pictures may be as wide as the page
        assertTrue(page, page.contains("none;\"><head>"));
        assertTrue(page, page.contains("img,embed,object,iframe{max-width: 100%;"));
        widget("html-inline").setProperty("auto-format", "NO");
        widget("html-inline").setProperty("html-content", "<p>As is</p>");
        // With auto-format set to NO, the content is wrapped only in html and body tags, with no
        // head or style.
        assertEquals("<html><body><p>As is</p></body></html>", shadowOf(inline).getLastLoadDataWithBaseURL().data);

        // With checkActivities on, starting an activity that nothing handles throws, as it does on
        // a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView remote = (WebView)view("html-server");
        // Returning true without throwing shows the unhandled scheme did not stop the app.
        assertTrue(shadowOf(remote).getWebViewClient().shouldOverrideUrlLoading(remote, "nosuchscheme:page"));
    }
}

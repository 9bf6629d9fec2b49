/*
 * Drives the OAuth view's sign-in flows against a local stub server. A button tap or a provider
 * refresh opens a dialog with a web view; the test fetches the sign-in page itself and hands the
 * redirect back to the web view's client. It then waits for widgets to show the outcome. Network
 * work happens off the main thread, so waits sleep to give it time and idle the main looper to run
 * what it posts. setUp opens the OAuth view on the engine activity, and tearDown destroys it,
 * stops the server and clears the property.
 */
package com.zendelix.alcoltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalrilio.stubserver.LocalServer;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFPropertiesImpl;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The OAuth view: OAUTH and OAUTH2 data providers sign in through the dialog's web view and fill widgets. */
@RunWith(RobolectricTestRunner.class)
public class OAuthTest
{
    private ActivityController<EngineAlcolTest> controller;

    @Before
    public void setUp() throws Exception
    {
        int port = LocalServer.start(new File("src/test/server"));
        System.setProperty("viz.server", "http://localhost:" + port + "/");
        controller = Robolectric.buildActivity(EngineAlcolTest.class).setup();
        tap("go-oauth");
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
        LocalServer.stop();
        System.clearProperty("viz.server");
    }

    private View root()
    {
        return controller.get().getWindow().getDecorView();
    }

    private String text(String id)
    {
        return ((TextView)MainScreenTest.findWidgetView(root(), id)).getText().toString();
    }

    private void tap(String id)
    {
        View view = MainScreenTest.findWidgetView(root(), id);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Aims at the centre of the view, computed from its screen location and size.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling after the up means the click, and what it posts, have run by the time tap
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the network threads answer and the main looper run until done holds (10 s at most). */
    private void await(BooleanSupplier done) throws InterruptedException
    {
        // 400 polls of 25 ms cap the wait at about 10 s. On timeout it returns quietly and leaves
        // the failure to the caller's assertion.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(String id, String expected) throws InterruptedException
    {
        await(() -> text(id).equals(expected));
        // Asserts again so that a timeout fails with both the expected and the actual text.
        assertEquals(expected, text(id));
    }

    /** The sign-in dialog's web view, once the request token is in. */
    private WebView dialogWebView() throws InterruptedException
    {
        // The web view appears only after the request token arrives, so this polls instead of
        // reading it once.
        await(() -> webView() != null);
        return webView();
    }

    /** The text a set action gave the widget (null before any), before the page is laid out again. */
    private String textProperty(String id)
    {
        // Reads the widget's property in the current sandbox rather than its TextView, so it shows
        // whether the actions have run even before relayout.
        return LoadView.getCurrentSandbox().findWidgetById(id).getStringProperty("text", null);
    }

    /** The sign-in dialog's web view. */
    private WebView webView()
    {
        // Only the latest dialog counts, and only while it is showing, so a dismissed sign-in
        // dialog reads as null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : (WebView)find(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search for the first WebView under view. The loop condition ends at once for
     * views that are not ViewGroups.
     */
    private static View find(View view)
    {
        if (view instanceof WebView)
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); ++i) {
            View found = find(((ViewGroup)view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Requests the sign-in page the dialog loads and returns where the provider sends the browser back. */
    private String signInPage(WebView web) throws Exception
    {
        String url = shadowOf(web).getLastLoadedUrl();
        // Called by hand because Robolectric's web view does not load the page.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        // Redirects are not followed, so the Location header of the provider's redirect comes back
        // as the callback URL without that URL ever being requested.
        connection.setInstanceFollowRedirects(false);
        return connection.getHeaderField("Location");
    }

    /** Hands the callback URL to the web view's client as the browser does. */
    private void back(WebView web, String callback)
    {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // If the client does not take over the URL, it is given to onPageStarted instead, as when
        // a real web view begins loading it.
        if (!client.shouldOverrideUrlLoading(web, callback))
            client.onPageStarted(web, callback, null);
    }

    private void signIn(String button) throws Exception
    {
        tap(button);
        WebView web = dialogWebView();
        back(web, signInPage(web));
    }

    @Test
    public void oauth1SignsInAndFillsTheWidget() throws Exception
    {
        signIn("oauth1-signin");
        // The user widget and the status are awaited separately because the data arrives off the
        // main thread.
        waitFor("oauth1-user", "tester");
        // the success actions run once the data is in
        waitFor("oauth1-status", "OAuth 1.0a: signed in as tester");
        assertNull(webView());
    }

    @Test
    public void oauth2SignsInAndFillsTheWidget() throws Exception
    {
        signIn("oauth2-signin");
        waitFor("oauth2-item", "first item");
        waitFor("oauth2-status", "OAuth 2.0: signed in as tester");
        assertNull(webView());
    }

    @Test
    public void theProviderIsAskedOffTheUiThreadWhichMayNotUseTheNetwork() throws Exception
    {
        // Refreshing the provider directly, with empty properties, starts the same flow as the
        // button does.
        LoadView.getCurrentSandbox().getDataProviderById("oauth1-data").applyFunction("refresh", new RFPropertiesImpl());
        assertNull(webView());    // the dialog waits for the request token
        WebView web = dialogWebView();
        back(web, signInPage(web));
        // the callback returns at once; its actions come through the looper once the answer is in
        assertNull(textProperty("oauth1-status"));
        waitFor("oauth1-status", "OAuth 1.0a: signed in as tester");
        // The second provider then signs in through its button and is checked the same way.
        signIn("oauth2-signin");
        assertNull(textProperty("oauth2-status"));
        waitFor("oauth2-status", "OAuth 2.0: signed in as tester");
    }

    @Test
    public void refusedSignInRaisesFailed() throws Exception
    {
        signIn("refused-signin");
        waitFor("refused-status", "Refused sign-in: failed");
        assertNull(webView());
    }

    @Test
    public void wrongVerifierIsRefusedAndRaisesFailed() throws Exception
    {
        tap("oauth1-signin");
        WebView web = dialogWebView();
        // Replacing the verifier in the callback URL makes the exchange fail, and the user widget
        // stays empty.
        back(web, signInPage(web).replaceAll("oauth_verifier=[^&]*", "oauth_verifier=wrong"));
        waitFor("oauth1-status", "OAuth 1.0a: failed");
        assertEquals("", text("oauth1-user"));
    }

    @Test
    public void refusedRequestTokenRaisesFailedWithoutADialog() throws Exception
    {
        // Pointing the request-token URL at the stub server's status/401 path makes the first step
        // fail before any dialog opens.
        LoadView.getCurrentSandbox().getDataProviderById("oauth1-data")
                .setProperty("oauth-request-token-url", "[app:download-url]status/401");
        tap("oauth1-signin");
        waitFor("oauth1-status", "OAuth 1.0a: failed");
        assertNull(webView());
    }

    @Test
    public void bodyThatIsNotDataRaisesFailedNotSuccess() throws Exception
    {
        // data-location points at a response that is not data, so although sign-in completes, the
        // provider reports failed and the item stays empty.
        LoadView.getCurrentSandbox().getDataProviderById("oauth2-data").setProperty("data-location", "status/200");
        signIn("oauth2-signin");
        waitFor("oauth2-status", "OAuth 2.0: failed");
        assertEquals("", text("oauth2-item"));
    }
}

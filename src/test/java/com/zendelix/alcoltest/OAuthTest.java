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

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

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
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sign-in dialog's web view. */
    private WebView webView()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : (WebView)find(dialog.getWindow().getDecorView());
    }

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
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection.getHeaderField("Location");
    }

    /** Hands the callback URL to the web view's client as the browser does. */
    private void back(WebView web, String callback)
    {
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (!client.shouldOverrideUrlLoading(web, callback))
            client.onPageStarted(web, callback, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn(String button) throws Exception
    {
        tap(button);
        WebView web = webView();
        back(web, signInPage(web));
    }

    @Test
    public void oauth1SignsInAndFillsTheWidget() throws Exception
    {
        signIn("oauth1-signin");
        assertEquals("tester", text("oauth1-user"));
        // the success actions run once the data is in
        assertEquals("OAuth 1.0a: signed in as tester", text("oauth1-status"));
        assertNull(webView());
    }

    @Test
    public void oauth2SignsInAndFillsTheWidget() throws Exception
    {
        signIn("oauth2-signin");
        assertEquals("first item", text("oauth2-item"));
        assertEquals("OAuth 2.0: signed in as tester", text("oauth2-status"));
        assertNull(webView());
    }

    @Test
    public void refusedSignInRaisesFailed() throws Exception
    {
        signIn("refused-signin");
        assertEquals("Refused sign-in: failed", text("refused-status"));
        assertNull(webView());
    }

    @Test
    public void wrongVerifierIsRefusedAndRaisesFailed() throws Exception
    {
        tap("oauth1-signin");
        WebView web = webView();
        back(web, signInPage(web).replaceAll("oauth_verifier=[^&]*", "oauth_verifier=wrong"));
        assertEquals("OAuth 1.0a: failed", text("oauth1-status"));
        assertEquals("", text("oauth1-user"));
    }

    @Test
    public void refusedRequestTokenRaisesFailedWithoutADialog() throws Exception
    {
        LoadView.getCurrentSandbox().getDataProviderById("oauth1-data")
                .setProperty("oauth-request-token-url", "[app:download-url]status/401");
        tap("oauth1-signin");
        assertNull(webView());
        assertEquals("OAuth 1.0a: failed", text("oauth1-status"));
    }

    @Test
    public void bodyThatIsNotDataRaisesFailedNotSuccess() throws Exception
    {
        LoadView.getCurrentSandbox().getDataProviderById("oauth2-data").setProperty("data-location", "status/200");
        signIn("oauth2-signin");
        assertEquals("OAuth 2.0: failed", text("oauth2-status"));
        assertEquals("", text("oauth2-item"));
    }
}

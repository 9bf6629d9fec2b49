package com.zendelix.alcoltest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalrilio.stubserver.LocalServer;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The OAuth view: 1.0a and 2.0 data providers sign in through the dialog's web view and fill widgets. */
@RunWith(RobolectricTestRunner.class)
public class OAuthTest
{
    private ActivityController<EngineAlcolTest> controller;

    @Before
    public void setUp() throws Exception
    {
        ShadowLog.stream = System.out;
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
        View v = MainScreenTest.findWidgetView(root(), id);
        long t = android.os.SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        ShadowLooper.idleMainLooper();
    }

    /** Does the browser's part in the sign-in dialog: loads its page and hands the redirect to its client. */
    private void signIn() throws Exception
    {
        WebView web = (WebView)find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        client.onPageStarted(web, url, null);
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        String callback = connection.getHeaderField("Location");
        if (!client.shouldOverrideUrlLoading(web, callback))
            client.onPageStarted(web, callback, null);
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, Class<?> type)
    {
        if (type.isInstance(view))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); ++i) {
            View found = find(((ViewGroup)view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void oauth1SignsInAndFillsTheWidget() throws Exception
    {
        tap("oauth1-signin");
        signIn();
        assertEquals("OAuth 1.0a: signed in", text("oauth1-status"));
    }
}

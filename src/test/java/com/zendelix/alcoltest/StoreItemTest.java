/*
 * Robolectric tests for the store view that tap buttons calling store-item functions, then read
 * back the event log and purchase state texts. IabHelper answers according to its test settings.
 * tearDown resets those settings, so an owned item or product details set by one test do not reach
 * the next. Each test opens the store itself, which leaves controller null if a test fails before
 * that; tearDown checks for this.
 */
package com.zendelix.alcoltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalrilio.viz.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The store view: a store item against the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class StoreItemTest
{
    private ActivityController<EngineAlcolTest> controller;

    @After
    public void tearDown()
    {
        // The reset runs first and runs even when no activity was built.
        IabHelper.resetForTest();
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private View root()
    {
        return controller.get().getWindow().getDecorView();
    }

    private void tap(String id)
    {
        View view = MainScreenTest.findWidgetView(root(), id);
        long t = SystemClock.uptimeMillis();
        // Both events share one timestamp, so the tap has no duration.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
        MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Runs what the tap posted, including the store's event callbacks, before the test reads
        // the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(String id)
    {
        return ((TextView)MainScreenTest.findWidgetView(root(), id)).getText().toString();
    }

    private void openStore()
    {
        controller = Robolectric.buildActivity(EngineAlcolTest.class).setup();
        tap("go-store");
    }

    @Test
    public void unpaidStoreAnswersEachFunctionWithItsEvent()
    {
        openStore();
        assertEquals("is-purchased: NO", text("store-purchased"));
        // Opening the store already starts communication, and with nothing configured the
        // product-info request fails.
        assertEquals("set-up: started-communication get-product-info-failure", text("store-events"));

        tap("store-purchase");
        // Each function replaces the log text with its own name and events, rather than appending
        // to it.
        assertEquals("purchase: purchase-failure", text("store-events"));
        tap("store-restore");
        assertEquals("restore-purchases: started-communication get-product-info-failure", text("store-events"));
        tap("store-verify");
        assertEquals("verify-purchase: started-communication get-product-info-failure", text("store-events"));
        tap("store-info");
        assertEquals("get-product-info: started-communication get-product-info-failure", text("store-events"));
        assertEquals("is-purchased: NO", text("store-purchased"));
    }

    @Test
    public void purchaseThatTheTestSetsToSucceedMakesTheItemPurchased()
    {
        openStore();
        // The owned item and its details are set after the store has opened, so the purchase tap
        // is the first call to see them.
        IabHelper.setOwnedForTest("alcoltest.full_version");
        IabHelper.setSkuDetailsForTest("alcoltest.full_version", "Full version", "All the tests", "$1.99");

        tap("store-purchase");
        // Uses contains rather than equals because other events may come before purchase-success;
        // the message argument prints the whole log if the check fails.
        assertTrue(text("store-events"), text("store-events").contains("purchase-success"));
        assertEquals("is-purchased: YES", text("store-purchased"));
        // The product text joins the details' title and price; the description is not shown.
        assertEquals("Full version $1.99", text("store-product"));
    }
}

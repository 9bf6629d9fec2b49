/*
 * Plain stand-in for the phone's in-app billing service (the IAB helper), which no registry serves.
 * The service answers, but nothing is paid: setup succeeds, the inventory holds no purchases and no
 * product details, and a purchase flow ends unpaid (the user cancelled). Listeners are called back
 * later on the main looper, as the real asynchronous helper does. No key or setting changes this;
 * only a test's own call to the ...ForTest hooks below does.
 */
package com.dalrilio.viz.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper
{
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private static final Set<String> sOwnedForTest = new HashSet<String>();
    private static final Map<String, SkuDetails> sSkuDetailsForTest = new HashMap<String, SkuDetails>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** The key is kept by the real helper to check purchase signatures; here nothing is bought, so it is unused. */
    public IabHelper(Context context, String base64PublicKey)
    {
    }

    /** For tests only: from now on the product counts as bought (owned, and a purchase flow for it succeeds). */
    public static synchronized void setOwnedForTest(String sku)
    {
        sOwnedForTest.add(sku);
    }

    /** For tests only: the store answers with these details for the product. */
    public static synchronized void setSkuDetailsForTest(String sku, String title, String description, String price)
    {
        sSkuDetailsForTest.put(sku, new SkuDetails(title, description, price));
    }

    /** For tests only: forget everything the hooks above set. */
    public static synchronized void resetForTest()
    {
        sOwnedForTest.clear();
        sSkuDetailsForTest.clear();
    }

    /** Connects to the billing service; the listener hears success. */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        mMainHandler.post(new Runnable()
        {
            public void run()
            {
                listener.onIabSetupFinished(new IabResult(IabResult.RESPONSE_OK, "Setup successful."));
            }
        });
    }

    /** Reads the user's purchases and, when querySkuDetails is set, the details of moreSkus. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener)
    {
        final Inventory inventory = new Inventory();
        synchronized (IabHelper.class)
        {
            inventory.mOwned.addAll(sOwnedForTest);
            if (querySkuDetails && moreSkus != null)
            {
                for (String sku : moreSkus)
                {
                    if (sSkuDetailsForTest.containsKey(sku))
                        inventory.mSkuDetails.put(sku, sSkuDetailsForTest.get(sku));
                }
            }
        }
        mMainHandler.post(new Runnable()
        {
            public void run()
            {
                listener.onQueryInventoryFinished(new IabResult(IabResult.RESPONSE_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** Starts buying sku; it ends unpaid (user cancelled, no Purchase) unless a test set the product owned. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener)
    {
        final boolean paid;
        synchronized (IabHelper.class)
        {
            paid = sOwnedForTest.contains(sku);
        }
        mMainHandler.post(new Runnable()
        {
            public void run()
            {
                if (paid)
                    listener.onIabPurchaseFinished(new IabResult(IabResult.RESPONSE_OK, "Purchase successful."), new Purchase());
                else
                    listener.onIabPurchaseFinished(new IabResult(IabResult.RESPONSE_USER_CANCELED, "User canceled."), null);
            }
        });
    }
}

/*
 * Wraps in-app billing for one productID. setPropertiesInternal reads the public key, sandbox flag
 * and product id, then starts billing setup. The restore-purchases, verify-purchase and
 * get-product-info functions each set one request flag and call startSetup again, which builds a
 * new IabHelper, runs "started-communication" and, if setup succeeds, queries the inventory for
 * the product. mGotInventoryListener reads the flags to choose which success or failure actions to
 * run, and publishes is-purchased and product details as tag values. The purchase function instead
 * uses the existing mHelper, and its result reaches purchased through mPurchaseFinishedListener.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.IabHelper;
import com.dalrilio.viz.util.IabResult;
import com.dalrilio.viz.util.Inventory;
import com.dalrilio.viz.util.Purchase;
import com.dalrilio.viz.util.SkuDetails;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class RFStoreItem extends RFWidget
{
    /**
     * Passed to launchPurchaseFlow to tag the purchase request.
     */
    static final int RC_REQUEST = 10001;        // request code for the purchase flow

    // flags on what action request came in about
    boolean isRestore = false;
    /**
     * These flags and isRestore are cleared at the start of each applyFunction call, and at most
     * one is then set. The callbacks read them when they run, so they hold the values from the
     * latest applyFunction call.
     */
    boolean isVerify = false;
    boolean isGetProductInfo = false;

    // The helper object
    String base64EncodedPublicKey;
    /**
     * Replaced by a new helper on every startSetup call; the purchase function uses whichever
     * helper is current.
     */
    IabHelper mHelper;
    String productID;
    boolean mfSandbox;
    /**
     * Set from the inventory query or by a successful purchase.
     */
    boolean mfIsOwned;

    public RFStoreItem(Activity activity, boolean fAssignTagValues, String strWidgetName)
    {
        super(activity, strWidgetName);
    }

    @Override
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox rfSandbox) throws RFShortcodeException
    {
        List<TagValue> tagValues = super.setPropertiesInternal(tagValueList, rfSandbox);

        List<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
        int iProp = 0;
        while (iProp < tagValues.size())
        {
            TagValue tagVal = tagValues.get(iProp);
            if (tagVal.mTag.equals("store-secret")) {
                // trim drops any whitespace around the key before it reaches IabHelper.
                base64EncodedPublicKey = tagVal.mValue.trim();
            } else if (tagVal.mTag.equals("sandbox-mode")) {
                mfSandbox = Utility.getBoolean(tagVal.mValue);
            } else if (tagVal.mTag.equals(RFConstants.PRODUCT_ID)) {
                productID = tagVal.mValue;
            }
            else
            {
                unprocessedTagValues.add(tagVal);
            }
            iProp++;
        }

        // Setup runs after every property update, and the request flags keep whatever the last
        // applyFunction call left.
        startSetup();

        return unprocessedTagValues;
    }

    @Override
    public boolean applyFunction(String actionFunction, RFPropertiesImpl actionArgs) throws RFActionException, RFShortcodeException, Exception
    {
        boolean fSucceeded = true;
        isGetProductInfo = false; //default
        isRestore = false;
        isVerify = false;

        // When the base class handles the function, the method returns with all three flags
        // cleared.
        if (super.applyFunction(actionFunction, actionArgs))
        {
            return true;
        }
        if (actionFunction.equalsIgnoreCase("restore-purchases")) {
            isRestore = true;
            startSetup();
        } else if (actionFunction.equalsIgnoreCase("verify-purchase")) {
            isVerify = true;
            startSetup();
        } else if (actionFunction.equalsIgnoreCase("get-product-info")) {
            isGetProductInfo = true;
            startSetup();
        } else if (actionFunction.equalsIgnoreCase("purchase")) {
            // Sets no flag and does not wait for setup; it relies on mHelper from an earlier
            // startSetup.
            mHelper.launchPurchaseFlow(getActivity(), productID, RC_REQUEST,
                    mPurchaseFinishedListener);
        } else {
            // Unrecognised functions return false so the caller can tell they were not handled.
            fSucceeded = false;
        }
        return fSucceeded;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Is it a failure?
            if (result.isFailure()) {
                // After a failure the method still goes on to the product checks below.
                Log.d("RFWidget", "In-app billing query inventory failed: " + result);
                // check failure
                if (isRestore) {
                    executeMatchingActions("restore-purchases-failure");
                }
                if (isVerify) {
                    executeMatchingActions("verify-purchase-failure");
                }
                if (isGetProductInfo) {
                    executeMatchingActions("get-product-info-failure");
                }
            }

            //verification of product purchase
            if (productID != null)
            {
                // Publishes ownership as a yes/no value through Utility.toYesNo.
                addTagValue(new TagValue("is-purchased", Utility.toYesNo(inventory.hasPurchase(productID))));
                mfIsOwned = inventory.hasPurchase(productID);

                // When the product is not owned, no verify or restore action runs in this branch;
                // verify takes priority over restore when both flags are set.
                if (mfIsOwned)
                {
                    // success
                    if (isVerify)
                    {
                        executeMatchingActions("verify-purchase-success");
                    }
                    else if (isRestore)
                    {
                        executeMatchingActions("restore-purchases-success");
                    }
                }

                // The get-product-info success or failure actions run on every inventory query
                // that reaches this point, whatever isGetProductInfo holds.
                SkuDetails details = inventory.getSkuDetails(productID);
                //get product info
                if (details != null)
                {
                    addTagValue(new TagValue("product-title", details.getTitle()));
                    addTagValue(new TagValue("product-description", details.getDescription()));
                    addTagValue(new TagValue("product-price", details.getPrice()));
                    executeMatchingActions("get-product-info-success");
                }
                else
                {
                    executeMatchingActions("get-product-info-failure");
                }
            }
        }
    };

    /**
     * On failure mfIsOwned and is-purchased are left unchanged; on success both are set before
     * "purchase-success" runs.
     */
    public void purchased(boolean fSuccess) {
        if (!fSuccess) {
            executeMatchingActions("purchase-failure");   // failure
        } else {
            mfIsOwned = true;
            setProperty("is-purchased", "YES");
            executeMatchingActions("purchase-success");   // success
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.d("RFWidget", "Error purchasing: " + result);
            }
            // Only the success state of the result is passed on; the purchase details are not
            // used.
            purchased(result.isSuccess());
        }
    };

    public void startSetup()
    {
        mHelper = new IabHelper(getActivity().getApplicationContext(), base64EncodedPublicKey);

        // Runs before setup finishes, because setup reports back through the listener below.
        executeMatchingActions("started-communication");

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d("RFWidget", "There was a problem setting up in-app building" + result);
                    // The payments-enabled tag records the setup outcome in both branches.
                    addTagValue(new TagValue("payments-enabled", "NO"));

                    //query failure
                    if (isRestore) {
                        executeMatchingActions("restore-purchases-failure");
                    }
                    if (isVerify) {
                        executeMatchingActions("verify-purchase-failure");
                    }
                    if (isGetProductInfo) {
                        executeMatchingActions("get-product-info-failure");
                    }
                } else {
                    // Hooray, IAB is fully set up!
                    addTagValue(new TagValue("payments-enabled", "YES"));
                    List<String> additionalSkuList = new ArrayList<String>();
                    additionalSkuList.add(productID);
                    // The list holds just the one product id, and the result arrives in
                    // mGotInventoryListener.
                    mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
                }
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

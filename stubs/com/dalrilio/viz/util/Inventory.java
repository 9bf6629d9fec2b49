/*
 * Plain stand-in for the phone's in-app billing service (the IAB helper types), which no registry
 * serves: the user's purchases and the product details the query asked for.
 */
package com.dalrilio.viz.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Inventory
{
    final Set<String> mOwned = new HashSet<String>();
    final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

    Inventory()
    {
    }

    public boolean hasPurchase(String sku)
    {
        return mOwned.contains(sku);
    }

    /** Returns null when the product's details were not asked for or are not known. */
    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuDetails.get(sku);
    }
}

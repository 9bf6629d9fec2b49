/*
 * Plain stand-in for the phone's in-app billing service (the IAB helper types), which no registry
 * serves: a product's title, description and price.
 */
package com.dalrilio.viz.util;

public class SkuDetails
{
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    SkuDetails(String title, String description, String price)
    {
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getPrice()
    {
        return mPrice;
    }
}

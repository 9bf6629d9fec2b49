package com.dalrilio.viz.widgets;

import com.dalrilio.viz.util.Utility;

import java.util.HashMap;
import java.util.Map;

/**
 * A widget's layout settings from the markup: position, size, margins, padding and alignment, in
 * design units or as a percentage of the parent's size.
 */
public class RFLayoutInfo
{
    public float leftPadding;
    public float topPadding;
    public float rightPadding;
    public float bottomPadding;

    protected Map<String, String> mSettings = new HashMap<String, String>();

    public void put(String name, String value)
    {
        mSettings.put(name, value);
        if (name.equals("padding")) {
            // "padding" sets all four sides. A later side setting replaces just that side, and a
            // later "padding" replaces all four again, so the order of the puts decides the
            // result.
            leftPadding = topPadding = rightPadding = bottomPadding = getSizeSetting(name, 0, 0);
        }
        else if (name.endsWith("-padding")) {
            float padding = getSizeSetting(name, 0, 0);
            // The side is the prefix of names such as "left-padding".
            if (name.startsWith("left"))
                leftPadding = padding;
            else if (name.startsWith("top"))
                topPadding = padding;
            else if (name.startsWith("right"))
                rightPadding = padding;
            else if (name.startsWith("bottom"))
                bottomPadding = padding;
        }
    }

    public String get(String name)
    {
        return mSettings.get(name);
    }

    public boolean widthIsDefined()
    {
        return mSettings.get("width") != null;
    }

    public boolean heightIsDefined()
    {
        return mSettings.get("height") != null;
    }

    /** A size setting: a number, or a percentage of layoutDim; the default when not set. */
    public float getSizeSetting(String name, float layoutDim, float defaultValue)
    {
        String value = mSettings.get(name);
        if (value == null)
            return defaultValue;
        value = value.trim();
        try {
            if (value.endsWith("%"))
                return layoutDim * Utility.getPercentageValue(value) / 100f;
            return Utility.parseFloat(value);
        }
        catch (NumberFormatException ex) {
            // A value that is not a number counts as not set.
            return defaultValue;
        }
    }

    /** A margin: the side's own setting, else "margin", else 0. */
    public float getMargin(String side, float layoutDim)
    {
        // With "margin" at 10 and no "left-margin", the left margin is 10. With "left-margin" at 4
        // as well, it is 4.
        return getSizeSetting(side + "-margin", layoutDim, getSizeSetting("margin", layoutDim, 0));
    }
}

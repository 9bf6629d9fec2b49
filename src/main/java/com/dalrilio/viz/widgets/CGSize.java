package com.dalrilio.viz.widgets;

import com.dalrilio.viz.RFConstants;

/**
 * A size in design units: layouts are written against the virtual screen of
 * RFConstants.VIRTUAL_DEVICE_WIDTH by VIRTUAL_DEVICE_HEIGHT, scaled to the device's pixels.
 */
public class CGSize
{
    /** The device's screen size in pixels, set by LoadView from the display. */
    static float sDeviceWidth = RFConstants.VIRTUAL_DEVICE_WIDTH;
    /**
     * Until setDeviceSize runs, the device size equals the virtual size, so every conversion
     * returns its input.
     */
    static float sDeviceHeight = RFConstants.VIRTUAL_DEVICE_HEIGHT;

    public float width;
    public float height;

    public CGSize(float width, float height)
    {
        this.width = width;
        this.height = height;
    }

    public static void setDeviceSize(float width, float height)
    {
        // These are static and shared, so every later conversion uses the new size. A zero size
        // makes the FromDevice conversions infinite or NaN.
        sDeviceWidth = width;
        sDeviceHeight = height;
    }

    public static float widthToDevice(float width)
    {
        // A device twice the virtual width doubles every width.
        return width * sDeviceWidth / RFConstants.VIRTUAL_DEVICE_WIDTH;
    }

    public static float heightToDevice(float height)
    {
        return height * sDeviceHeight / RFConstants.VIRTUAL_DEVICE_HEIGHT;
    }

    public static float widthFromDevice(int width)
    {
        // Takes whole pixels, so a widthToDevice result rounded to int comes back only
        // approximately.
        return width * RFConstants.VIRTUAL_DEVICE_WIDTH / sDeviceWidth;
    }

    public static float heightFromDevice(int height)
    {
        return height * RFConstants.VIRTUAL_DEVICE_HEIGHT / sDeviceHeight;
    }

    /** Returns a new size in device pixels; this one is left as it is. */
    public CGSize sizeToDevice()
    {
        return new CGSize(widthToDevice(width), heightToDevice(height));
    }

    /** Returns a new size in design units from this one in device pixels. */
    public CGSize sizeFromDevice()
    {
        return new CGSize(width * RFConstants.VIRTUAL_DEVICE_WIDTH / sDeviceWidth, height * RFConstants.VIRTUAL_DEVICE_HEIGHT / sDeviceHeight);
    }

    /** Shrinks this size, keeping its proportions, until it fits inside bounds. */
    public void constrainProportionally(CGSize bounds)
    {
        // Width is fitted first, then height with the width already scaled. 200x100 in 100x100
        // becomes 100x50, and 100x200 becomes 50x100. A side is only ever reduced.
        if (width > bounds.width && width > 0) {
            height = height * bounds.width / width;
            width = bounds.width;
        }
        if (height > bounds.height && height > 0) {
            width = width * bounds.height / height;
            height = bounds.height;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // Uses exact float comparison over the same fields as hashCode.
        return (o instanceof CGSize) && ((CGSize)o).width == width && ((CGSize)o).height == height;
    }

    @Override
    public int hashCode()
    {
        return Float.floatToIntBits(width) * 31 + Float.floatToIntBits(height);
    }

    @Override
    public String toString()
    {
        return width + "x" + height;
    }
}

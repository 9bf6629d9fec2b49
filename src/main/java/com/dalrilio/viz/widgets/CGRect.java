/*
 * A mutable rectangle made of an origin point and a size, both public and moved in place by
 * offset. sizeToDevice builds a scaled copy through CGSize's static conversions, and equals and
 * hashCode compare the origin coordinates and the size by value.
 */
package com.dalrilio.viz.widgets;

public class CGRect
{
    public CGPoint origin;
    public CGSize size;

    public CGRect(float x, float y, float width, float height)
    {
        origin = new CGPoint(x, y);
        size = new CGSize(width, height);
    }

    /** Returns a new rectangle in device pixels; this one is left as it is. */
    public CGRect sizeToDevice()
    {
        // The origin's x and the width scale by the device width ratio, while the origin's y and
        // the height scale by the height ratio.
        return new CGRect(CGSize.widthToDevice(origin.x), CGSize.heightToDevice(origin.y),
                CGSize.widthToDevice(size.width), CGSize.heightToDevice(size.height));
    }

    public void offset(float dx, float dy)
    {
        origin.x += dx;
        origin.y += dy;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CGRect))
            return false;
        CGRect that = (CGRect)o;
        return origin.x == that.origin.x && origin.y == that.origin.y && size.equals(that.size);
    }

    @Override
    public int hashCode()
    {
        return size.hashCode() * 31 + Float.floatToIntBits(origin.x) + 7 * Float.floatToIntBits(origin.y);
    }

    @Override
    public String toString()
    {
        return "[" + origin + " " + size + "]";
    }
}

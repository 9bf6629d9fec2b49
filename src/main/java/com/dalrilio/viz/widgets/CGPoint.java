/*
 * A mutable pair of float coordinates, which toString prints as "(x,y)", for example "(1.5,2.0)".
 */
package com.dalrilio.viz.widgets;

public class CGPoint
{
    public float x;
    public float y;

    public CGPoint(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString()
    {
        return "(" + x + "," + y + ")";
    }
}

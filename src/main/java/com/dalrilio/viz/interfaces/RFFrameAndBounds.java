/*
 * Lets callers read bounds and read or replace a frame, as CGRects.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.widgets.CGRect;

public interface RFFrameAndBounds
{
    CGRect getBounds();
    CGRect getFrame();
    void setFrame(CGRect frame);
}

package com.dalrilio.viz.interfaces;

import android.content.Intent;

/** A widget that started an activity for a result and gets it back through LoadView. */
public interface RFIntentResultRequestInterface
{
    /**
     * data may be null; requestCode is the one the widget started the activity with.
     */
    void intentRequestSucceeded(Intent data, int requestCode, int resultCode);
    void intentRequestCancelled(Intent data, int requestCode, int resultCode);
}

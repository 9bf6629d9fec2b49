package com.dalrilio.viz.interfaces;

/** Receives the body fetched after an OAuth sign-in, or the error message. */
public interface RFOAuthCallback
{
    /**
     * A body and an error both arrive here as a plain String.
     */
    void run(String result);
}

/*
 * Plain stand-in for the phone's in-app billing service (the IAB helper types), which no registry
 * serves: the outcome of a billing call, a response code (0 = OK) and a message.
 */
package com.dalrilio.viz.util;

public class IabResult
{
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess()
    {
        return mResponse == RESPONSE_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}

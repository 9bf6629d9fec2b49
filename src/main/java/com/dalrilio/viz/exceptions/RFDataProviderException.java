/*
 * A checked exception that carries only the message given to it.
 */
package com.dalrilio.viz.exceptions;

public class RFDataProviderException extends Exception
{
    public RFDataProviderException(String message)
    {
        super(message);
    }
}

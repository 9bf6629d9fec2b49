/*
 * A checked exception that carries only the message given to it.
 */
package com.dalrilio.viz.exceptions;

public class RFActionException extends Exception
{
    public RFActionException(String message)
    {
        super(message);
    }
}

/*
 * A checked exception that carries only the message given to it.
 */
package com.dalrilio.viz.exceptions;

public class RFShortcodeException extends Exception
{
    public RFShortcodeException(String message)
    {
        super(message);
    }
}

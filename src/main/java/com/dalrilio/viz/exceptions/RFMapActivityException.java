/*
 * A checked exception that RFMLParser wraps when a map view needs a map activity.
 */
package com.dalrilio.viz.exceptions;

public class RFMapActivityException extends Exception
{
    public RFMapActivityException(String message)
    {
        super(message);
    }
}

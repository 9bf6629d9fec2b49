/*
 * Plain stand-in for the Radaee PDF library's licence activation (com.radaee.pdf.Global), which no
 * registry serves. The licence check stays in force: activation always refuses.
 */
package com.radaee.pdf;

import android.app.Activity;

public class Global
{
    /** Activates the standard licence for the given company, e-mail and serial; always refuses and returns false. */
    public static boolean activeStandard(Activity act, String company, String email, String serial)
    {
        return false;
    }
}

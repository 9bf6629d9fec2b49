/*
 * Plain stand-in for the Radaee PDF library's document (com.radaee.pdf.Document), which no
 * registry serves. An unlicensed library opens no document, and Global.activeStandard always
 * refuses, so every open fails.
 */
package com.radaee.pdf;

public class Document
{
    /** Returned by OpenMem while the library is not activated. */
    public static final int ERR_NOT_ACTIVATED = -1;

    public Document()
    {
    }

    /** Opens a document held in memory; returns 0 on success, else an error code. Always ERR_NOT_ACTIVATED here. */
    public int OpenMem(byte[] data, String password, String path)
    {
        return ERR_NOT_ACTIVATED;
    }
}

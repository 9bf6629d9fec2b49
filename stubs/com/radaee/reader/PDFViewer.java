/*
 * Plain stand-in for the Radaee PDF library's viewer (com.radaee.reader.PDFViewer), which no
 * registry serves. It shows an open document's pages; since the library opens no document without
 * a licence (see com.radaee.pdf.Document), the viewer stays empty.
 */
package com.radaee.reader;

import android.content.Context;
import android.view.View;

import com.radaee.pdf.Document;

public class PDFViewer extends View
{
    public PDFViewer(Context context)
    {
        super(context);
    }

    /** Shows doc from the given page; a document that is not open (every one, here) shows nothing. */
    public void Open(int page, Document doc)
    {
    }
}

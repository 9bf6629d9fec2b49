package com.dalrilio.viz.dataproviders;

import android.app.Activity;

import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.xpath.XPath;

import java.io.InputStream;

/**
 * A data provider for a file, and the XML data provider: a download is saved as it is to
 * "save-to-location"; other text is parsed as an XML document.
 */
public class RFFileDataProvider extends RFDataProvider
{
    /**
     * Handle of the parsed document from XPath; 0 means nothing has been parsed yet.
     */
    protected long mXMLData = 0;

    public RFFileDataProvider(Activity activity, String name)
    {
        super(activity, name);
    }

    @Override
    public long getXMLData()
    {
        return mXMLData;
    }

    /**
     * A download with no "save-to-location" is read as XML, as an XML data provider's is; one with
     * it is left unread, for RFDataHandler to save.
     */
    public void handleBinaryData(InputStream input) throws Exception
    {
        if (getStringProperty("save-to-location", null) == null)
            handleData(FileUtility.readToString(input));
    }

    @Override
    public void handleData(String data) throws Exception
    {
        // The last document is freed before parsing again; if parsing throws, mXMLData is left at
        // 0, not pointing at freed data.
        if (mXMLData != 0) {
            XPath.disposeDocument(mXMLData);
            mXMLData = 0;
        }
        mXMLData = XPath.parseDocument(data);
    }
}

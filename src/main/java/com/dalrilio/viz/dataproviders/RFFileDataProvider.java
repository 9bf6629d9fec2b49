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

    /** A download with no "save-to-location" is read as XML, as an XML data provider's is. */
    public void handleBinaryData(InputStream input) throws Exception
    {
        String saveToLocation = getStringProperty("save-to-location", null);
        if (saveToLocation != null)
            saveToLocation(saveToLocation, input);
        else
            handleData(FileUtility.readToString(input));
    }

    @Override
    public void handleData(String data) throws Exception
    {
        if (mXMLData != 0) {
            XPath.disposeDocument(mXMLData);
            mXMLData = 0;
        }
        mXMLData = XPath.parseDocument(data);
    }
}

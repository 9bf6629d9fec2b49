package com.dalrilio.viz.dataproviders;

import android.app.Activity;

import com.dalrilio.viz.xpath.XPath;

import java.io.InputStream;

/**
 * A data provider for a file: a download is saved as it is to "save-to-location"; text read from
 * the assets, the cache or the "data" property is parsed as an XML document.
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

    public void handleBinaryData(InputStream input)
    {
        String saveToLocation = getStringProperty("save-to-location", null);
        if (saveToLocation != null)
            saveToLocation(saveToLocation, input);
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

package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFPDFView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RFPDFWidget extends RFWidget
{
    protected static final String TAG = "RFPDFWidget";

    protected String mPDFName = null;
    protected boolean didSucceedInOpeningPDF = false;
    protected Document pdfDocument = null;

    public RFPDFWidget(Activity activity, boolean fAssignTagValues, String strWidgetName)
    {
        super(activity, strWidgetName);
    }

    @Override
    public void createView(Context context)
    {
        mView = new RFPDFView(this, context);
    }

    @Override
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox) throws RFShortcodeException
    {
        List<TagValue> tagValues = TagValue.evaluateList(this, tagValueList, sandbox);

        // Saved before the loop so the check below can tell whether a "pdf-location" tag in this
        // call changed the name.
        String lastOpenedPDF = mPDFName;
        String companyName = null;
        String emailAddress = null;
        String serialNumber = null;

        List<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
        for (int iProp = 0; iProp < tagValues.size(); iProp++)
        {
            TagValue tagVal = tagValues.get(iProp);

            if (tagVal.mTag.equals("pdf-location")) {
                mPDFName = tagVal.mValue;
            } else if (tagVal.mTag.equals("company-name")) {
                companyName = tagVal.mValue;
            } else if (tagVal.mTag.equals("email-address")) {
                emailAddress = tagVal.mValue;
            } else if (tagVal.mTag.equals("serial-number")) {
                serialNumber = tagVal.mValue;
            } else {
                unprocessedTagValues.add(tagVal);
            }
        }

        // Runs on every property update, including when none of the three licence tags was
        // present; the missing values are then passed as null.
        Global.activeStandard(mActivity, companyName, emailAddress, serialNumber);

        unprocessedTagValues = super.setPropertiesInternal(unprocessedTagValues, sandbox);

        // TextUtils.equals treats two nulls as equal, so an unchanged name, null or not, causes no
        // reload once didSucceedInOpeningPDF is true.
        if(!didSucceedInOpeningPDF || !TextUtils.equals(lastOpenedPDF, mPDFName)){

            // A new Document is made before each load, because setPDFFromInputStream opens into
            // whatever pdfDocument holds.
            pdfDocument = new Document();
            getPDF();

        }

        return unprocessedTagValues;
    }

    @Override
    public boolean handlesEvents()
    {
        return true;
    }

    /**
     * A name with none of the recognised schemes loads nothing and leaves the view as it was.
     */
    public void getPDF() {

        if(Utility.isDeviceResource(mPDFName)){

            String filename = mPDFName.substring("device://".length(), mPDFName.length());
            InputStream is = openAsset(filename);
            // openAsset can return null, and then nothing is loaded.
            if (is != null) setPDFFromInputStream(is);

        }else if(Utility.isDocsResource(mPDFName) || Utility.isCacheResource(mPDFName) || Utility.isFileResource(mPDFName)) {

            String path;
            if(Utility.isFileResource(mPDFName)){
                path = mPDFName.substring("file://".length(), mPDFName.length());
            }else{
                // Docs and cache names are resolved by FileUtility into a directory path plus a
                // file name.
                path = FileUtility.getFilePath(mPDFName, getActivity()) + FileUtility.getFileName(mPDFName);
            }

            // Any exception, such as a missing file, is caught here, so getPDF never throws for
            // these schemes.
            try{

                FileInputStream is = new FileInputStream(path);
                setPDFFromInputStream(is);

            }catch (Exception e){

                // something went wrong with loading the file; it is ignored

            }
        }
    }

    /**
     * Requires pdfDocument to be non-null; setPropertiesInternal creates it just before calling
     * getPDF. A return of 0 from OpenMem is the only case in which the view is opened.
     */
    public void setPDFFromInputStream(InputStream inputStream) {

        try {
            byte[] buffer = getBytesFromInputStream(inputStream);
            int ret = pdfDocument.OpenMem(buffer, null, null);

            if(ret == 0){

                ((RFPDFView)mView).Open(0, pdfDocument);

            }
        }catch (IOException ex){
            // the document could not be read; it is ignored
        }
    }

    /**
     * Reads the stream into one array sized from available() and closes the stream on every path,
     * including when an exception is thrown.
     */
    public static byte[] getBytesFromInputStream(InputStream inStream) throws IOException
    {
        try
        {
            // Get the size of the file
            long length = inStream.available();

            // Create the byte array to hold the data
            byte[] array = new byte[(int) length];
            // Read in the bytes
            int offset = 0;
            int numRead = 0;
            // read returns -1 at end of stream, which stops the loop early and leaves offset short
            // of the array length.
            while (offset < array.length && (numRead = inStream.read(array, offset, array.length - offset)) >= 0)
            {
                offset += numRead;
            }
            // Ensure all the bytes have been read in
            if (offset < array.length)
            {
                throw new IOException("Could not completely read file ");
            }

            return array;
        }
        finally
        {
            // Because of this finally block, callers such as getPDF never close the stream
            // themselves.
            inStream.close();
        }
    }
}

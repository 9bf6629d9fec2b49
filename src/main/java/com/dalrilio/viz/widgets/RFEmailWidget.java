/*
 * Builds and starts a send intent for an email whose recipient, subject, text or HTML body and
 * optional attachment come from tag properties. setPropertiesInternal stores the recognized tags
 * in the fields. launchEmail, reached through execute, reads those fields, copies any attachment
 * into the public Downloads directory and passes that copy to the email app as a file URI. The
 * intent is started for a result, and handleActivityResult then fires the send-success actions.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RFEmailWidget extends RFWidget
{
    protected String       mMessageHtml;
    protected String       mMessageText;
    protected String       mSubject;
    protected String       mTo;
    protected String       mFileAttachment;
    /**
     * Becomes the intent type only when the attachment step finishes without an exception; stays
     * plain text when no mime-type tag is given.
     */
    protected String       mFileAttachmentMIMEType = "text/plain";

    public RFEmailWidget(Activity activity, boolean fAssignTagValues, String name) throws RFShortcodeException
    {
        super(activity, fAssignTagValues, name);
    }

    @Override
    // dummy since we have no call for creating a view
    public void createView(Context context)
    {
    }

    public void launchEmail()
    {
        final Activity activity = getParent().getActivity();

        final Intent emailIntent;
        // Each setType call below replaces the one before, so the last branch that applies decides
        // the type: text/plain by default, text/html once a recipient or HTML body is set, and the
        // attachment MIME type after a successful attachment. For example, a to plus message-text
        // with no attachment leaves the type as text/html.
        emailIntent = new Intent(Intent.ACTION_SEND);

        // Set default content type for hard coded string like content, subject
        // Note : According to type of data, you have to set content type even attachment file.
        emailIntent.setType("text/plain");
        if (mMessageText != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, mMessageText);
            emailIntent.setType("text/plain");
        }
        if (mSubject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        }
        if (mTo != null) {
            // The single recipient is wrapped in an array because EXTRA_EMAIL takes a string
            // array.
            String[] emails = {mTo};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
            emailIntent.setType("text/html");
        }
        if (mMessageHtml != null) {
            emailIntent.setType("text/html");
            // This runs after the plain-text branch, so when both bodies are set the rendered HTML
            // replaces the plain text in EXTRA_TEXT.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mMessageHtml));
        }
        if (mFileAttachment != null) {
            InputStream       inputStream = null;
            HttpURLConnection urlConnection = null;
            try {
                File        externalFile = null;
                // An attachment string that contains an http or https scheme anywhere is
                // downloaded; every other string is read locally.
                if (mFileAttachment.contains("http://") || mFileAttachment.contains("https://")) {
                    URL url = new URL(mFileAttachment);
                    Uri fileURI = Uri.parse(mFileAttachment);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    // The download is saved in the public Downloads directory under the URL's last
                    // path segment, and any existing file with that name is deleted first.
                    externalFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + fileURI.getLastPathSegment());

                    if (externalFile.exists()) {
                        externalFile.delete();
                    }
                    externalFile.createNewFile();

                    FileOutputStream fos = new FileOutputStream(externalFile);
                    int              size;
                    byte[]           buffer = new byte[1024];
                    try {
                        // Copies in 1024-byte chunks until read returns zero or less, which covers
                        // end of stream at -1.
                        while ((size = inputStream.read(buffer)) > 0) {
                            fos.write(buffer, 0, size);
                        }
                    } finally {
                        fos.close();
                    }
                }
                else {
                    String path = mFileAttachment;
                    if (Utility.isDeviceResource(mFileAttachment)) {
                        path        = mFileAttachment.substring("device://".length());
                        inputStream = openAsset(path);
                    } else if (Utility.isDocsResource(mFileAttachment) || Utility.isCacheResource(mFileAttachment) || Utility.isFileResource(mFileAttachment)) {
                        if (Utility.isFileResource(mFileAttachment)) {
                            path = mFileAttachment.substring("file://".length());
                        } else {
                            path = FileUtility.getFilePath(mFileAttachment, getActivity()) + FileUtility.getFileName(mFileAttachment);
                        }
                        try {
                            inputStream = new FileInputStream(path);
                        } catch (Exception e) {
                        }
                    }
                    else {
                        // Any other local path is opened directly as an asset.
                        inputStream = openAsset(mFileAttachment);
                    }
                    // Only when a stream was opened is its whole content read at once and written
                    // to Downloads under the last segment of the path.
                    if (inputStream != null) {
                        Uri fileURI = Uri.parse(path);
                        externalFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + fileURI.getLastPathSegment());
                        FileOutputStream fo = new FileOutputStream(externalFile);
                        try {
                            fo.write(RFPDFWidget.getBytesFromInputStream(inputStream));
                        } finally {
                            fo.close();
                        }
                    }
                }
                // The intent points at the copy in Downloads, not at the source of the attachment.
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + externalFile.getAbsolutePath()));
                emailIntent.setType(mFileAttachmentMIMEType);
            }
            catch (Exception e) {
                Log.e("RFWidget", "Error while attaching file: " + e);
            }
            finally {
                // The input and the connection are closed whether or not the copy succeeded.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        activity.startActivityForResult(emailIntent, 1);
    }

    @Override
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox sandbox) throws RFShortcodeException
    {
        // The superclass consumes its own tags first, so only the tags it leaves are checked here.
        // Any tag not matched below is returned to the caller for further handling.
        List<TagValue> unprocessedTagValues = super.setPropertiesInternal(tagValues, sandbox);

        ArrayList<TagValue> tagValuesRemaining = new ArrayList<TagValue>();
        // assign our properties
        for (int iProp = 0; iProp < unprocessedTagValues.size(); iProp++) {
            TagValue tagValue = unprocessedTagValues.get(iProp);
            if (tagValue.mTag.equals("message-html")) {
                mMessageHtml = tagValue.mValue;
            }
            else if (tagValue.mTag.equals("message-text")) {
                mMessageText = tagValue.mValue;
            }
            else if (tagValue.mTag.equals("subject")) {
                mSubject = tagValue.mValue;
            }
            else if (tagValue.mTag.equals("to")) {
                mTo = tagValue.mValue;
            }
            else if (tagValue.mTag.equals("file-attachment")) {
                // Remote URLs are stored unchanged; any other value is resolved through
                // getAssetPath before launchEmail reads it.
                if(tagValue.mValue.startsWith("http://") || tagValue.mValue.startsWith("https://")) {
                    mFileAttachment = tagValue.mValue;
                }
                else {
                    mFileAttachment = getAssetPath(tagValue.mValue);
                }
            }
            else if (tagValue.mTag.equals("file-attachment-mime-type")) {
                mFileAttachmentMIMEType = tagValue.mValue;
            }
            else
            {
                tagValuesRemaining.add(tagValue);
            }
        }

        return tagValuesRemaining;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Runs the send-success actions whatever the request code, result code or data hold.
        executeMatchingActions("send-success");
    }

    @Override
    public boolean autoExecute(List<TagValue> tagValues)
    {
        return true;
    }

    @Override
    public boolean executeOnLoad()
    {
        return true;
    }

    @Override
    public boolean execute(RFObject caller) throws Exception
    {
        // Each execution builds and starts a new email intent and returns true once
        // startActivityForResult has returned.
        launchEmail();
        return true;
    }

}

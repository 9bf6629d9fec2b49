package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFIntentResultRequestInterface;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Widget without a view; it opens the system image picker and publishes the chosen image's path
 * and size as properties.
 */
public class RFMediaPickerWidget extends RFWidget
  implements RFIntentResultRequestInterface 
{
  protected final String TAG = "RFMediaPickerWidget";
	
  public RFMediaPickerWidget (Activity activity, boolean fAssignTagValues, String widgetName)
  {
    super (activity, widgetName);
    // Other code must not assume a view exists for this widget.
    mView = null;
  }
	
  public void createView (Context context)
  {
    //For a hidden widget, we don't need a view
  }
	
  public boolean applyFunction (String functionName, RFPropertiesImpl parameters)
    throws RFActionException, RFShortcodeException, Exception
  {
      boolean fExecuted = true;

      if (functionName.equalsIgnoreCase ("show-media-picker"))
      {
        Intent photoPickerIntent = new Intent (Intent.ACTION_PICK);
        photoPickerIntent.setType ("image/*");
        // The result comes back through intentRequestSucceeded or intentRequestCancelled.
        getLoadView ().requestIntentResult (photoPickerIntent, this, 1);
      }
      else
      {
        // "hide-media-picker" still goes on to the base class, which decides whether it counts as
        // executed.
        if (functionName.equalsIgnoreCase ("hide-media-picker"))
        {
    	  // do nothing, for now
        }
        fExecuted = super.applyFunction (functionName, parameters);
      }
	
	  return fExecuted;
  }
	
  //  Helper function to get a src path for a URI
  public String getImagePathFromURI (Uri imageURI)
  {
    String[] projection = { MediaStore.Images.Media.DATA };
    // The DATA column holds the file path of the image behind the content URI. Only the first row
    // is read.
    Cursor cursor = mActivity.managedQuery (imageURI, projection, null, null, null);
    if (cursor == null)
    {
      return null;
    }
    int column_index = cursor.getColumnIndexOrThrow (MediaStore.Images.Media.DATA);
    if (!cursor.moveToFirst())
    {
      return null;
    }
    
    return cursor.getString (column_index);
  }
  
  //  handle the value returned by the photo selection intent
  public void intentRequestSucceeded (Intent intent, int requestCode, int resultCode)
  {
    Uri imageURI = intent.getData();
	
	  //Get only the image dimensions, for performance
	  BitmapFactory.Options bitmapOptions = new BitmapFactory.Options ();
	  // Only the image bounds are decoded, so outWidth and outHeight are filled in without
	  // allocating the bitmap.
	  bitmapOptions.inJustDecodeBounds = true;
	  try
	  {
      InputStream imageStream = mActivity.getContentResolver().openInputStream (imageURI);
      BitmapFactory.decodeStream (imageStream, null, bitmapOptions);
      imageStream.close();
	  }
	  catch (java.io.IOException e)
	  {
	    // An image that cannot be read is not ready; the picker was only dismissed.
	    executeMatchingActions ("media-picker-dismissed");
	    return;
	  }
      
      // Without a file path (a null cursor, no row, or no DATA value) the media path has no value.
      String imagePath = getImagePathFromURI (imageURI);
      if (imagePath != null)
      {
        imagePath = String.format ("%s%s", "file://", imagePath);
      }
      String imageHeight = Integer.toString (bitmapOptions.outHeight);
      String imageWidth = Integer.toString (bitmapOptions.outWidth);
  
      setProperty ("media-path", imagePath);
      setProperty ("returned-media-type", "photo");
      setProperty ("returned-photo-height", imageHeight);
      setProperty ("returned-photo-width", imageWidth);
  
      // "media-ready" runs before "media-picker-dismissed", so dismissal handlers see properties
      // that are already set. The cancel path sends only the dismissal after its own event.
      executeMatchingActions ("media-ready");
      executeMatchingActions ("media-picker-dismissed");
  }
	
  public void intentRequestCancelled (Intent intent, int requestCode, int resultCode)
  {
      executeMatchingActions ("media-picker-canceled");
      executeMatchingActions ("media-picker-dismissed");
  }
  
  //Decodes image and scales it to reduce memory consumption
	  private Bitmap decodeUri (Uri selectedImage) throws FileNotFoundException 
	  {
      //Decode image size
      BitmapFactory.Options boundsOptions = new BitmapFactory.Options ();
	        boundsOptions.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream (mActivity.getContentResolver().openInputStream (selectedImage), null, boundsOptions);

	        //Find the correct scale value. It should be the power of 2.
	        final int REQUIRED_SIZE = 140;
	        int width_tmp = boundsOptions.outWidth;
	        int height_tmp = boundsOptions.outHeight;
	        int scale = 1;
	        // The size is halved while both halves stay at least 140. For example, 1000x600 goes
	        // to 500x300, then 250x150, giving a scale of 4. An image already under 280 on either
	        // side keeps scale 1.
	        while (true)
	        {
	            if (width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE)
	                break;
	            width_tmp /= 2;
	            height_tmp /= 2;
	            scale *= 2;
	        }

	        //Decode with inSampleSize
	        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	        decodeOptions.inSampleSize = scale;
	        // The stream is opened again because the bounds pass has already read the first one.
	        return BitmapFactory.decodeStream (mActivity.getContentResolver().openInputStream(selectedImage), null, decodeOptions);
	    }
}

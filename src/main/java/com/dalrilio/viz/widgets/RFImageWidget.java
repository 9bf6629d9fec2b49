/*
 * Shows one bitmap in a widget, loading it from a device asset, a local file, the shared bitmap
 * cache or a background web request, depending on the image name. setPropertiesInternal consumes
 * the image tags and calls grabImageBitmap when the name changes, and grabImageBitmap picks the
 * source. Downloads run through SetImageHandler, which decodes the response and posts
 * SetImageRunnable or RemoveLoadingIndicatorRunnable to the UI thread. While a download is
 * pending, mView may be an RFSimpleFrame holding the image view and a ProgressBar instead of the
 * bare image view, and the layout, alpha and lookup methods branch on that. mCurrentHandler is
 * shared state: a newer load or recycleBitmap sets its cancel flag so a stale download never shows
 * its bitmap.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.dalrilio.viz.BackgroundHandler;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.cache.CacheInputStream;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFImageView;
import com.dalrilio.viz.views.RFSimpleFrame;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RFImageWidget extends RFWidget {
	
	protected static final String TAG = "RFImageWidget";
	/**
	 * Last requested image name. recycleBitmap keeps it so restoreBitmap can reload by name, and
	 * hasImageChanged compares new names against it.
	 */
	protected String mImageName = null;
	/**
	 * Raw max-width text, either a percentage or a number, parsed on demand by getMaxSizeSetting.
	 */
	protected String mMaxWidth = null;
	protected String mMaxHeight = null;
	protected boolean mfAllowStretch = false;
	/**
	 * Starts true, so a loading indicator appears only after hide-loading-indicator is set to
	 * false.
	 */
	protected boolean mfHideLoadingIndicator = true;
	/**
	 * True while mView is the RFSimpleFrame wrapper built by createLoadingIndicator.
	 */
	protected boolean mfIsShowingLoadingIndicator = false;
	protected boolean mfUsesMissingImagePlaceholder = false;
	/**
	 * True while the shared not_found resource bitmap is displayed. recycleBitmap and
	 * setPropertiesInternal must then detach it rather than recycle it.
	 */
	protected boolean mfIsUsingMissingImagePlaceholder = false;
	/**
	 * Handler of the download in flight, or null. It is replaced and cancelled when a newer load
	 * starts.
	 */
	protected SetImageHandler mCurrentHandler;
	/**
	 * Upper bound in pixels for the progress bar's square size in setFrame.
	 */
	protected final int PROGRESS_BAR_SIZE = 72;
	/**
	 * Target size passed to the bitmap cache and decoders, and read as the image's size by
	 * getPreferredSizeForLayoutSize.
	 */
	protected CGSize mImageSize = new CGSize(0, 0);

	public RFImageWidget(Activity activity, boolean fAssignTagValues, String widgetName) {
		super(activity, widgetName);
		
		// When false, the caller must call createView before the widget's view is used.
		if (fAssignTagValues) 
		{
			createView(activity);
		}
	}
	
	@Override
	public void createView(Context context)
	{
		// CENTER_CROP matches what setDeviceImageScaling chooses while stretching is not allowed.
		mView = new RFImageView(this, context);
		((RFImageView)mView).setScaleType(ScaleType.CENTER_CROP);
	}
	
	// The image view may be wrapped in a frame together with a loading indicator
	public RFImageView getImageView() {
		// Child 0 of the frame is the image view because createLoadingIndicator adds it before the
		// progress bar.
		return (mView instanceof RFSimpleFrame) ? (RFImageView)((ViewGroup)mView).getChildAt(0) : (RFImageView)mView;
	}
	
	@Override
	public void init() {
		// recycleBitmap runs before the name is cleared; it also cancels a pending download and
		// removes the indicator.
		if (mImageName != null) {
			recycleBitmap();
			mImageName = null;
		}
		mMaxWidth = null;
		mMaxHeight = null;
		mfAllowStretch = false;
		mfHideLoadingIndicator = true;
	}	
	
	@Override
	public boolean supportsDirectAlpha() {
		return true;
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		mOnTouchListener = l;
		// The listener goes on the inner image view, so it keeps working while the view is wrapped
		// in a frame.
		getImageView().setOnTouchListener(mOnTouchListener);
	}


	@Override
	public boolean applyFunction(String function, RFPropertiesImpl properties) throws
		RFActionException, RFShortcodeException, Exception {
		boolean fFunctionSucceeded = false;
		
		// The base class gets the first chance; only "save-image" is handled here, and any other
		// unhandled function returns false.
		if (super.applyFunction(function, properties))
			fFunctionSucceeded = true;
		else {
			Log.d(TAG, "applying function " + function + " to " + getId());
			
			if (function.equals("save-image")) {
				fFunctionSucceeded = saveImage();
			}
		}
		
		return fFunctionSucceeded;
	}


	/**
	 * Compresses the displayed bitmap to a quality-100 JPEG in memory, then writes it to the
	 * public DCIM directory. A null drawable returns false silently. A non-bitmap drawable or a
	 * compress error, caught here, fires save-image-failed instead.
	 */
	public boolean saveImage() {
	   ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	   try
	   {
		   Drawable drw = getImageView().getDrawable();
		   if (drw == null)
			   return false;
		   Bitmap bm = ((BitmapDrawable)drw).getBitmap();
		   bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	   }
	   catch (Exception ex) {
		   executeMatchingActions("save-image-failed");
		   return false;
	   }
	   // The timestamp has second resolution and becomes the file name after the RFImage_ prefix.
	   String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	   String imageFileName = "RFImage_" + timeStamp;
	   boolean fResult = false;
	   try {
		   File f = new File(Environment.getExternalStoragePublicDirectory(
		            Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + imageFileName + ".jpg");					   
		   //write the bytes in file
		   FileOutputStream fo = new FileOutputStream(f);
		   fo.write(bytes.toByteArray());
		   fo.close();
		   
		   // Registers the new file with the media scanner so gallery apps can list it; no
		   // callback is needed.
		   MediaScannerConnection.scanFile(mActivity, new String[] { f.getAbsolutePath() }, null, null);
		   
		   executeMatchingActions("save-image-finished");
		   fResult = true;
	   }
	   catch (Exception ex) {	   
		   ex.printStackTrace();
		   executeMatchingActions("save-image-failed");
	   }
	   
	   return fResult;
	}

	/**
	 * Reports image-not-found and drops the indicator. When placeholders are enabled, it shows the
	 * not_found resource and sets the flag that keeps that shared bitmap from being recycled.
	 */
	public void imageLoadFailed() {
		executeMatchingActions("image-not-found");
		removeLoadingIndicator();
		if (mfUsesMissingImagePlaceholder) {
			ImageView imageView = getImageView();
			BitmapDrawable bmp = (BitmapDrawable)mActivity.getResources().getDrawable(R.drawable.not_found);
			
			if (bmp != null) {
				imageView.setImageBitmap(bmp.getBitmap());
				mfIsUsingMissingImagePlaceholder = true;
			}
		}
	}
	
	/**
	 * Null and empty count as the same name. For example, (null, "") gives false, ("a.png",
	 * "a.png") gives false, and ("", "a.png") gives true.
	 */
	boolean hasImageChanged(String prevImage, String newImage) {
		boolean fHasChanged = true;
		
		if (StringUtil.isEmpty(prevImage) == StringUtil.isEmpty(newImage)) {
			if (StringUtil.isEmpty(prevImage) && StringUtil.isEmpty(newImage))
				fHasChanged = false;
			else {
				if (prevImage.equals(newImage))
					fHasChanged = false;
			}
		}
		
		return fHasChanged;
	}
	
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox rfSandbox) throws RFShortcodeException {
		// The base class consumes its own tags first; this loop sees only the leftovers and
		// returns the ones it does not handle either.
		List<TagValue> unprocessedTagValues = super.setPropertiesInternal(tagValueList, rfSandbox);		

		RFImageView imageView = getImageView();
		boolean needsToGrabImageBitmap = false;
		String imageName = null;
		
		ArrayList<TagValue> newUnprocessedTagValues = new ArrayList<TagValue> ();
		
		for (int iProp=0; iProp<unprocessedTagValues.size(); iProp++) {
			TagValue tagValue = unprocessedTagValues.get(iProp);
		
			if (tagValue.mTag.equals("image")) {
				// The load waits until after the loop, so when several image tags arrive in one
				// list, only the last one is loaded.
				imageName = tagValue.mValue.trim();
				needsToGrabImageBitmap = true;
			}
			else if (tagValue.mTag.equals("allow-stretch")) {
				mfAllowStretch = Utility.getBoolean(tagValue.mValue);
				// Reapplies the scale type at once, without waiting for the next setFrame.
				setDeviceImageScaling(getFrame().size, imageView);
			}
			else if (tagValue.mTag.equals("max-width"))
				mMaxWidth = tagValue.mValue;
			else if (tagValue.mTag.equals("max-height"))
				mMaxHeight = tagValue.mValue;
			else if (tagValue.mTag.equals("hide-loading-indicator")) {
				boolean shouldHide = Utility.getBoolean(tagValue.mValue);
				// Only a change from shown to hidden removes the current indicator. Turning it
				// back on takes effect at the next download through createLoadingIndicator.
				if (shouldHide && shouldHide != mfHideLoadingIndicator)
					removeLoadingIndicator();
				
				mfHideLoadingIndicator = shouldHide;
			}
			else if (tagValue.mTag.equals("show-missing-image-placeholder"))
				mfUsesMissingImagePlaceholder = Utility.getBoolean(tagValue.mValue);
			else {
				newUnprocessedTagValues.add(tagValue);
			}
		}
		
		if (needsToGrabImageBitmap) {
			if (hasImageChanged(mImageName, imageName)) {
				// The placeholder comes from app resources and is shared, so it is only detached,
				// never recycled.
				if (!mfIsUsingMissingImagePlaceholder)
					recycleBitmap();
				else {
					getImageView().setImageBitmap(null);
					mfIsUsingMissingImagePlaceholder = false;
				}
				mImageName = imageName;
				// An empty name still reaches grabImageBitmap, which rejects it as a bad extension
				// and reports image-not-found.
				if (mImageName != null)
					grabImageBitmap(mImageName);
			}
		}
		
		return newUnprocessedTagValues;
	}
	

	@Override
	public int applyAlphaToView(float alpha) {
		// Maps 0..1 to 0..255 with truncation; for example, 0.5 gives 127. Only the image view
		// gets the alpha, so a progress bar stays opaque.
		int imageAlpha = (int)(alpha * 255);
		
		if (mView != null) {
			if (!(mView instanceof RFImageView)) {
				RFSimpleFrame rfSimpleFrame = (RFSimpleFrame)mView;
				ImageView imageView = (ImageView)rfSimpleFrame.getChildAt(0);
				imageView.setAlpha(imageAlpha);
			}
			else {
				((RFImageView)mView).setAlpha(imageAlpha);
			}
		}

		return imageAlpha;
	}
	
	/**
	 * Requiring no visible indicator keeps a second call from wrapping the frame inside another
	 * frame.
	 */
	private boolean shouldCreateLoadingIndicator() {
		return !mfHideLoadingIndicator && !mfIsShowingLoadingIndicator;
	}

	private boolean shouldRemoveLoadingIndicator() {
		return mfIsShowingLoadingIndicator;
	}

	protected void createLoadingIndicator() {
		if (shouldCreateLoadingIndicator()) {
			ViewParent viewParent = mView.getParent();
			
			ViewGroup viewGroup = (ViewGroup)viewParent;
			
			// Without a parent there is no slot to swap. AdapterView does not support adding or
			// removing child views, so the image stays unwrapped there.
			if (viewParent == null || viewParent instanceof AdapterView<?>)
				return;
			
			if (mView instanceof RFImageView) {
				RFSimpleFrame rfSimpleFrame = new RFSimpleFrame(this, mView.getContext());
			
				int viewIndex = 0;
				if (viewGroup != null) {
					// The frame takes the image view's index in the parent, so sibling order and
					// drawing order stay the same.
					viewIndex = viewGroup.indexOfChild(mView);
					viewGroup.removeView(mView);
					viewGroup.addView(rfSimpleFrame, viewIndex);
				}

				// The image view must be child 0 and the progress bar child 1; getImageView,
				// setFrame and applyLayout read the children by these indexes.
				rfSimpleFrame.addView(mView);
				rfSimpleFrame.setWidget(this);

				ProgressBar progressBar = new ProgressBar(mView.getContext());
				progressBar.setIndeterminate(true);
			
				rfSimpleFrame.addView(progressBar);
				progressBar.invalidate();

				mView = rfSimpleFrame;
				
				mfIsShowingLoadingIndicator = true;
			}
		}
	}
	
	protected void removeLoadingIndicator() {
		if (shouldRemoveLoadingIndicator()) {
			ViewParent viewParent = mView.getParent();
			
			ViewGroup viewGroup = (ViewGroup)viewParent;
			
			// Inside an AdapterView the frame was never created; the flag stays set and mView is
			// left unchanged.
			if (mView instanceof RFImageView || viewParent instanceof AdapterView<?>)
				return;
			
			mfIsShowingLoadingIndicator = false;

			RFSimpleFrame rfSimpleFrame = (RFSimpleFrame)mView;
			
			ImageView imageView = (ImageView)rfSimpleFrame.getChildAt(0);
			
			if (viewGroup != null) {
				// The image view goes back into the frame's old index, reversing the swap done in
				// createLoadingIndicator.
				int viewIndex = viewGroup.indexOfChild(rfSimpleFrame);

				viewGroup.removeView(rfSimpleFrame);
				rfSimpleFrame.removeView(imageView);
					
				viewGroup.addView(imageView, viewIndex);
				viewIndex = viewGroup.indexOfChild(imageView);
			}
			
			mView = imageView;
		}
	}
	
	/**
	 * This is posted to the UI thread when a download produced no bitmap. It raises
	 * image-not-found and balances the refresh count just like SetImageRunnable does.
	 */
	public class RemoveLoadingIndicatorRunnable implements Runnable {
		public void run() {
			imageLoadFailed();
			getLoadView().decrementActionRefreshCount(getId(), "loadImage removeLoadingIndicator");
		}
	}
	
	
	/**
	 * Runs on the UI thread after a successful download. The indicator is removed before the
	 * bitmap is set, and the refresh count taken in grabImageBitmap is released at the end.
	 */
	public class SetImageRunnable implements Runnable {
		
		protected Bitmap mBitmap;
		
		public SetImageRunnable(Bitmap bm) {
			mBitmap = bm;
		}
		
		public void run() {
			removeLoadingIndicator();
			
			ImageView imageView = (ImageView)getView();
			imageView.setImageBitmap(mBitmap);
			refreshOnNewImage();
			getLoadView().decrementActionRefreshCount(getId(), "loadImage");
		}
	}

	
	protected void refreshOnNewImage() {
		// The top-level refresh is skipped while the load view is parsing.
		if (!LoadView.inParseView())
			getLoadView().setTopLevelRefreshWidget(this, null);
	}
	
	/**
	 * Receives the web request result through a BackgroundHandler. A what of 0 carries the open
	 * HttpURLConnection to decode, and a what of 1 carries the Exception from a failed request.
	 */
	protected class SetImageHandler extends Handler {

		protected RFImageWidget mRFImageWidget;
		protected String mBitmapName;
		/**
		 * Checked only after decoding, so a cancelled download is still read and cached, but it
		 * never reaches the view.
		 */
		protected boolean mfCancel;
		
		public SetImageHandler (RFImageWidget rfImageWidget, String bitmapName) {
			super();
			mRFImageWidget = rfImageWidget;
			mBitmapName = bitmapName;
			mfCancel = false;
		}
		
		public SetImageHandler(Looper looper, RFImageWidget rfImageWidget, String bitmapName) {
			super(looper);
			mRFImageWidget = rfImageWidget;
			mBitmapName = bitmapName;
			mfCancel = false;
		}
		
		public void setCancel(boolean cancel) {
			mfCancel = cancel;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				
				HttpURLConnection urlConnection = (HttpURLConnection) msg.obj;
				CacheInputStream cacheInputStream = null;
				
				try {
					// A second cache lookup by the connection's URL returns an already cached
					// bitmap without reading the response body.
					Bitmap bitmap = Config.getBitmapCache().getBitmap(mActivity, RFImageWidget.this, urlConnection.getURL().toString(), mImageSize);
					if (bitmap == null) {
						InputStream in = new BufferedInputStream(urlConnection.getInputStream());					
						FileOutputStream fileOutputStream = Config.getBitmapCache().addStream(urlConnection.getURL().toString());					
						// Combines the network stream with a cache file stream opened for this
						// URL. The finally block closes it whether decoding succeeds or throws.
						cacheInputStream = new CacheInputStream(in, fileOutputStream);
						int contentLength = urlConnection.getContentLength();
						// getContentLength returns -1 when the server sends no length, and that
						// value goes to decodeStream unchanged.
						bitmap = decodeStream(cacheInputStream, contentLength, mImageSize);
					}
					
					if (bitmap == null) {
						Log.e(TAG, "null image for " + urlConnection.getURL().toString());
					}
					addBitmapToCount(bitmap, urlConnection.getURL().toString());
					
					// Even when cancelled, the refresh count is released here, so the increment in
					// grabImageBitmap stays balanced.
					if (!mfCancel) {
						if (bitmap != null) {
							mActivity.runOnUiThread(new SetImageRunnable(bitmap));
							// image-loaded fires on this thread right after the post, so it can
							// run before the bitmap is actually displayed.
							executeMatchingActions("image-loaded");
						}
						else
							mActivity.runOnUiThread(new RemoveLoadingIndicatorRunnable());
					}
					else
						getLoadView().decrementActionRefreshCount(getId(), "loadImage");
				} catch (OutOfMemoryError ooex) {
					// View changes must happen on the UI thread, so only the indicator removal is
					// posted before the low-memory notice.
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							removeLoadingIndicator();
						}
					});
					LoadView.onLowMemory(mActivity);					
				} catch (Exception e) {
					Utility.LogException(TAG, e);
					if (!mfCancel)
						mActivity.runOnUiThread(new RemoveLoadingIndicatorRunnable());
					else
						getLoadView().decrementActionRefreshCount(getId(), "loadImage");
				} finally {
					if (cacheInputStream != null) {
						try {
							cacheInputStream.close();
						} catch (Exception ignored) {}
					}
				}
			}
			else if (msg.what == 1) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						imageLoadFailed();
					}
				});
				mRFImageWidget.getLoadView().decrementActionRefreshCount(mRFImageWidget.getId(), "loadImage");
				Exception ex = (Exception)msg.obj;
				Log.e(TAG, "exception thrown trying to load image " + ex.getMessage());
			}
		}
	};
	
	/**
	 * Case-insensitive check of the image suffix or an http prefix. For example, "Photo.PNG"
	 * passes and "icon.bmp" fails.
	 */
	public static boolean isValidImageExtension(String imageName) {
		String imageNameLowerCase = imageName.toLowerCase();
		
		return (imageNameLowerCase.endsWith("jpeg") || 
				imageNameLowerCase.endsWith("jpg") ||
				imageNameLowerCase.endsWith("png") ||
				imageNameLowerCase.endsWith("gif") ||
				imageNameLowerCase.startsWith("http") ||
				imageNameLowerCase.startsWith("https"));
	}
	
	protected void grabImageBitmap(String bitmapName) {
		if (!isValidImageExtension(bitmapName)) {
			Log.e(TAG, "bad image extension " + bitmapName);
			imageLoadFailed();
			return;
		}
		
		Bitmap bitmap = null;
		
		// The previous download is cancelled before any new source is tried, so a slow earlier
		// request cannot overwrite this image.
		if (mCurrentHandler != null) {
			mCurrentHandler.setCancel(true);
			mCurrentHandler = null;
		}
		
		ImageView imageView = getImageView();
		
		// Fires before the source is chosen, including for loads that finish synchronously right
		// below.
		executeMatchingActions("image-began-loading");
		
		if (Utility.isDeviceResource(bitmapName)) {
			String imageFileName = bitmapName.substring("device://".length());
						
			bitmap = getImageFromEmbeddedAsset(imageView, imageFileName, mImageSize);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				
				executeMatchingActions("image-loaded");
			}
			else
				imageLoadFailed();
		}
		else if (Utility.isDocsResource(bitmapName) || Utility.isCacheResource(bitmapName) || Utility.isFileResource(bitmapName)) {
			// if the image is being retrieved from caches or docs, get the full filename
			String imageFileName;
			
			if (Utility.isFileResource(bitmapName))
				imageFileName = bitmapName.substring("file://".length());
			else
				imageFileName = FileUtility.getFilePath(bitmapName, getActivity()) + FileUtility.getFileName(bitmapName);
			
			try {					
				FileInputStream fileInputStream = new FileInputStream(imageFileName);
						
				bitmap = BitmapFactory.decodeStream(fileInputStream);
				fileInputStream.close();
				
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap); 
					refreshOnNewImage();
					executeMatchingActions("image-loaded");
				}
				else
					imageLoadFailed();
			}
			catch (Exception ex) {
				imageLoadFailed();
			}
		}
		else {
			// An absolute URI has a scheme, so names like http or https URLs take this branch and
			// are requested directly.
			boolean fIsPossiblyWebUri = (bitmapName != null && Uri.parse(bitmapName).isAbsolute());
			
			if (fIsPossiblyWebUri)
			{
				// try to get image from the cache
				Bitmap bm = Config.getBitmapCache().getBitmap(mActivity, this, bitmapName, mImageSize);
				if (bm != null) {
					addBitmapToCount(bm, bitmapName);
					imageView.setImageBitmap(bm);
					refreshOnNewImage();
					executeMatchingActions("image-loaded");
				}
				else {
					// The indicator appears only if the view already has a parent that is not an
					// AdapterView.
					createLoadingIndicator();
					mCurrentHandler = new SetImageHandler(this, bitmapName);
					// The count is incremented before the request, and each handler path that
					// delivers a result or cancels releases it.
					getLoadView().incrementActionRefreshCount(getId(), "loadImage");
					BackgroundHandler imageHandler = new BackgroundHandler(mCurrentHandler);
					WebService.makeRequest(bitmapName, false, imageHandler);
				}
			}
			else {
				// A relative name is tried first as a bundled asset; only if that fails is it
				// turned into a download URL.
				bitmap = getImageFromEmbeddedAsset(imageView, bitmapName, mImageSize);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					refreshOnNewImage();
					executeMatchingActions("image-loaded");
				}
				else {
					String downloadUrl = LoadView.getDownloadUrl(this, bitmapName);
					
					if (downloadUrl == null)
						Log.e(TAG, "grabImageBitmap bitmapName is null");
					else {
						// try to get image from the cache
						Bitmap bm = Config.getBitmapCache().getBitmap(mActivity, this, downloadUrl, mImageSize);
						if (bm != null) {
							addBitmapToCount(bm, downloadUrl);
							imageView.setImageBitmap(bm);
							refreshOnNewImage();
							executeMatchingActions("image-loaded");
						}
						else {
							createLoadingIndicator();
							// The handler records the original name while the request uses the
							// resolved download URL.
							mCurrentHandler = new SetImageHandler(this, bitmapName);
							getLoadView().incrementActionRefreshCount(getId(), "loadImage");
							BackgroundHandler imageHandler = new BackgroundHandler(mCurrentHandler);
							WebService.makeRequest(downloadUrl, imageHandler);
						}
					}
				}
				
			}
		}
	}
	
	/**
	 * Decodes a bundled asset at mImageSize and shows it. An OutOfMemoryError is logged and
	 * reported as low memory, and both that and an IOException return false.
	 */
	public boolean getImageFromEmbeddedAsset(ImageView imageView, String imageFileName) {
		boolean fResult = false;
		
		try {
			Bitmap bitmap = null;
			try {
				bitmap = decodeAsset(imageFileName, mImageSize);
			}
			catch (OutOfMemoryError ooex) {
				Utility.LogException(TAG, ooex);
				LoadView.onLowMemory(mActivity);
			}
			
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				addBitmapToCount(bitmap, imageFileName);
				refreshOnNewImage();
				executeMatchingActions("image-loaded");
				fResult = true;
			}
		} catch (IOException e)
		{
		}
		
		return fResult;
	}
	
	/**
	 * FIT_XY stretches the bitmap to the view's bounds and ignores its aspect ratio. CENTER_CROP
	 * keeps the ratio, fills the view and crops the overflow.
	 */
	public void setDeviceImageScaling(CGSize size, RFImageView rfImageView) {
		if (mfAllowStretch)
			rfImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		else
			rfImageView.setScaleType(ScaleType.CENTER_CROP );
	}
		
	@Override
	public void setFrame(CGRect frame) {
		super.setFrame(frame);
		
		// The image view is measured to exactly the frame's measured size so it fills the wrapper.
		if (mView instanceof RFSimpleFrame) {
			int widthSpec = MeasureSpec.makeMeasureSpec(mView.getMeasuredWidth(), MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(mView.getMeasuredHeight(), MeasureSpec.EXACTLY);
			RFImageView rfImageView = (RFImageView)((RFSimpleFrame)mView).getChildAt(0);	
			rfImageView.measure(widthSpec, heightSpec);		
			
			ProgressBar progressBar = (ProgressBar)((RFSimpleFrame)mView).getChildAt(1);			
			
			// The bar is capped at 72 pixels or shrunk to the frame's shorter side. For example, a
			// 200x50 frame gets a 72x72 bar, while a 60x40 frame gets a 40x40 bar.
			if (mView.getMeasuredWidth() > PROGRESS_BAR_SIZE || mView.getMeasuredHeight() > PROGRESS_BAR_SIZE) {
				widthSpec = MeasureSpec.makeMeasureSpec(PROGRESS_BAR_SIZE, MeasureSpec.EXACTLY);
				heightSpec = MeasureSpec.makeMeasureSpec(PROGRESS_BAR_SIZE, MeasureSpec.EXACTLY);
				
				progressBar.measure(widthSpec, heightSpec);
			}
			else {
				int fittedDim = Math.min(mView.getMeasuredWidth(), mView.getMeasuredHeight());
				widthSpec = MeasureSpec.makeMeasureSpec(fittedDim, MeasureSpec.EXACTLY);
				heightSpec = MeasureSpec.makeMeasureSpec(fittedDim, MeasureSpec.EXACTLY);
				progressBar.measure(widthSpec, heightSpec);
			}
			
			setDeviceImageScaling(frame.size, rfImageView);
		}
		else
			setDeviceImageScaling(frame.size, (RFImageView)mView);
	}
	
	
	@Override
	public void applyLayout() {
		if (getView() != null) {
			// Converts the frame to device pixels before rounding each edge to an int.
			CGRect viewRect = mFrame.sizeToDevice();			
			
			int viewLeft = (int)viewRect.origin.x;
			int viewTop = (int)viewRect.origin.y;
			int viewRight = (int)(viewRect.origin.x+viewRect.size.width);
			int viewBottom = (int)(viewRect.origin.y+viewRect.size.height);
			
			if (mView instanceof RFSimpleFrame) {
				mView.layout(viewLeft, viewTop, viewRight, viewBottom);
				
				// Centres are relative to the frame, since children are laid out in their parent's
				// coordinates.
				int centerImageX = (int)(viewRect.size.width/2);
				int centerImageY = (int)(viewRect.size.height/2);
				
				RFImageView rfImageView = getImageView();
				// The image view is centred using the size measured in setFrame or
				// getPreferredSizeForLayoutSize, so it may be smaller than the frame.
				rfImageView.layout(centerImageX - rfImageView.getMeasuredWidth()/2, centerImageY - rfImageView.getMeasuredHeight()/2, centerImageX  + rfImageView.getMeasuredWidth()/2, centerImageY + rfImageView.getMeasuredHeight()/2);
				
				ProgressBar progressBar = (ProgressBar)((RFSimpleFrame)mView).getChildAt(1);
				progressBar.layout(centerImageX - progressBar.getMeasuredWidth()/2, centerImageY - progressBar.getMeasuredHeight()/2, centerImageX  + progressBar.getMeasuredWidth()/2, centerImageY + progressBar.getMeasuredHeight()/2);
			}
			else
				mView.layout(viewLeft, viewTop, viewRight, viewBottom);
		}
	}
		
	@Override
	public CGSize getPreferredSizeForLayoutSize(CGSize layoutSize) {
		// Returns a zero size when no bitmap is shown. Otherwise it returns the image size scaled
		// down to fit the max-width and max-height limits while keeping its aspect ratio, and
		// measures the image view to that size.
		RFImageView imageView = getImageView();
		
		BitmapDrawable bd = (BitmapDrawable)imageView.getDrawable();
		CGSize imageSize;
		
		if (bd == null)
			imageSize = new CGSize(0, 0);
		else {
			int w = (int)mImageSize.width;
			int h = (int)mImageSize.height;
			
			// Compares how many device pixels 100 units become vertically and horizontally, then
			// shrinks the larger axis. For example, a ratio of 200/150 turns h = 400 into 300.
			float heightWidthRatio = CGSize.heightToDevice(100)/CGSize.widthToDevice(100);
			if (heightWidthRatio > 1.0)
				h = (int) (h/heightWidthRatio);
			else
				w = (int)(w/heightWidthRatio);
			
			float maxWidth = getMaxSizeSetting("max-width", layoutSize.width, w);
			float maxHeight = getMaxSizeSetting("max-height", layoutSize.height, h);
			
			// With w = 400, h = 300, max 200x200: both limits are exceeded, imageRatio is 0.75 and
			// maxRatio is 1.0, so the width limit wins and the result is 200x150.
			if (maxHeight < h || maxWidth < w) {
				if (maxHeight < h && maxWidth < w) {
					
					float imageRatio = (float)h/w;
					float maxRatio = maxHeight / maxWidth;
					
					if (maxRatio < imageRatio)
						imageSize = new CGSize(w*(maxHeight/h), maxHeight);
					else
						imageSize = new CGSize(maxWidth, h*(maxWidth/w));
				}
				else
				{
					// Only one limit is exceeded, so both sides are scaled by that limit's factor.
					if (maxHeight < h)
						imageSize = new CGSize(w*(maxHeight/h), maxHeight);
					else
						imageSize = new CGSize(maxWidth, h*(maxWidth/w));
				}
			}
			else
				imageSize = new CGSize(w, h);
			
			// The image view is measured in device pixels so that applyLayout can centre it inside
			// a frame.
			int widthSpec = MeasureSpec.makeMeasureSpec((int)CGSize.widthToDevice(imageSize.width), MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec((int)CGSize.heightToDevice(imageSize.height), MeasureSpec.EXACTLY);

			imageView.measure(widthSpec, heightSpec);
		}
		
		return imageSize;
	}

	/**
	 * A percentage takes that share of layoutDim; for example, "50%" with 320 gives 160. Plain
	 * text is parsed as a number, and a parse failure gives 0. With no setting, or a name other
	 * than max-width or max-height, defaultDim is returned, which imposes no limit.
	 */
	public float getMaxSizeSetting(String settingName, float layoutDim, float defaultDim) {
		float maxDim = defaultDim;
		
		String maxDimSetting = null;
		if (settingName == "max-width")
			maxDimSetting = mMaxWidth;
		else if (settingName == "max-height")
			maxDimSetting = mMaxHeight;
		
		if (maxDimSetting != null) {
			boolean fIsPercentage = StringUtil.isPercentage(maxDimSetting);
			
			if (fIsPercentage) {
				int percentageValue = Utility.getPercentageValue(maxDimSetting);
				
				maxDim = ((float)percentageValue*layoutDim)/(float)100;
			}
			else {
				try {
					maxDim = Utility.parseFloat(maxDimSetting);
				}
				catch (NumberFormatException nfex) {
					Log.e(TAG, "exception attempting to parse " + maxDimSetting);
					Utility.LogException(TAG, nfex);
					maxDim = 0;
				}
			}
		}
		
		return maxDim;
	}

	/**
	 * Static, so the counters are shared by every image widget in the process.
	 */
	public static int sLiveImageCount = 0;
	public static int sLiveImagePixels = 0;
	
	public static void addBitmapToCount(Bitmap bm, String bmName) {
	}

	public static void removeBitmapFromCount(Bitmap bm, String bmName) {
	}
	
	/**
	 * Any pending download is cancelled first so it cannot install a bitmap after the recycle.
	 * The shared missing-image placeholder is left alone.
	 */
	@Override
	public synchronized void recycleBitmap() {
		if (mView != null) {
			if (mCurrentHandler != null) {
				mCurrentHandler.setCancel(true);
				mCurrentHandler = null;
			}
			// Removing the indicator first leaves mView as the bare image view before its drawable
			// is read.
			removeLoadingIndicator();
			BitmapDrawable bitmapDrawable = (BitmapDrawable)getImageView().getDrawable();
			if (bitmapDrawable != null) {
				// The placeholder is excluded because it is the shared resource bitmap.
				if (bitmapDrawable.getBitmap() != null && !mfIsUsingMissingImagePlaceholder) {
					removeBitmapFromCount(bitmapDrawable.getBitmap(), mImageName);
					// The view drops the bitmap before it is recycled, so it never draws a
					// recycled bitmap. mImageName is kept, so restoreBitmap can load it again.
					getImageView().setImageBitmap(null);
					bitmapDrawable.getBitmap().recycle();
				}
			}
		}
	}
	
	/**
	 * This reloads by name when the view has no bitmap, for example after recycleBitmap.
	 */
	@Override
	public void restoreBitmap() {
		if (mView != null) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable)getImageView().getDrawable();
			if (bitmapDrawable == null || bitmapDrawable.getBitmap() == null) {
				// Reloading goes through grabImageBitmap, so image-began-loading fires again and a
				// download may start.
				if (mImageName != null)
					grabImageBitmap(mImageName);
			}
		}
	}


}

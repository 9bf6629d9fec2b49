/*
 * Turns data-provider records into tappable map markers. addItem evaluates the title, subtitle,
 * latitude, longitude and icon TagValues against a map widget and sandbox, builds a GeoPoint in
 * microdegrees, and picks a marker. The marker comes from an embedded asset, from the bitmap
 * cache, or from a background download whose SetItemImageHandler sets it when the image arrives.
 * Items sit in one Vector that addItem appends to and that size and createItem read under its
 * lock, so callers add or clear items and then call finishPopulate before the base overlay shows
 * them. Touch-up events hit-test the items against their marker bounds and drive the widget's
 * current index and touch actions, and getItemExtents gives the items' bounding box.
 */
package com.dalrilio.viz.maps;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.dalrilio.viz.BackgroundHandler;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.cache.CacheInputStream;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFMapView;
import com.dalrilio.viz.widgets.RFImageWidget;
import com.dalrilio.viz.widgets.RFMapWidget;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Vector;

public class RFMapOverlay<Item extends OverlayItem> extends ItemizedOverlay<OverlayItem>
{
    protected static String TAG = "RFMapOverlay";
	
    protected static final float DEFAULT_ZOOM_MEDIAN = 10.0f;
	
    protected RFDataProvider	mDataProvider = null;			// provides data for overlay.
    /**
     * Title and subtitle use mValueExpr when present and otherwise the fixed mValue; latitude,
     * longitude and icon are read only through mValueExpr.
     */
    protected TagValue			mItemTitle = null;
    protected TagValue			mItemSubtitle = null;
    protected TagValue			mItemLatitude = null;
    protected TagValue			mItemLongitude = null;
    protected TagValue			mItemIcon = null;
    /**
     * List order matters: an item's position here is the index passed to createItem, returned by
     * getHitTestIndex and set as the widget's current index.
     */
    protected Vector<RFMapItem>	mItems = null;
    protected RFMapView			mRFMapView = null;
    /**
     * boundCenterBottom sets this same drawable's bounds so its bottom centre sits on the item's
     * point; hitTest relies on those bounds when an item has no marker of its own.
     */
    protected Drawable			mDefaultMarker = null;
	
    public RFMapOverlay(Drawable defaultMarker, RFMapView rfMapView)
    {
        super(boundCenterBottom(defaultMarker));
		
        mItems = new Vector<RFMapItem>();
        mRFMapView = rfMapView;
        mDefaultMarker = defaultMarker;
    }
	
    public void setDataProvider(RFDataProvider dataProvider)
    {
        mDataProvider = dataProvider;
    }
	
    public Vector<RFMapItem> getItems()
    {
        return( mItems );
    }
    
    public Drawable getDefaultMarker()
    {
    	return( mDefaultMarker );
    }
	
    public RFDataProvider getDataProvider()
    {
        return( mDataProvider );
    }
	
    public void setItemTitle(TagValue title)
    {
        mItemTitle = title;
    }
	
    public void setItemSubtitle(TagValue subtitle)
    {
        mItemSubtitle = subtitle;
    }
	
    public void setItemLatitude(TagValue latitude)
    {
        mItemLatitude = latitude;
    }
	
    public void setItemLongitude(TagValue longitude)
    {
        mItemLongitude = longitude;
    }
	
    public void setItemIcon(TagValue tagValue)
    {
        mItemIcon = tagValue;
    }
	
    /**
     * The base overlay does not see the emptied list until finishPopulate runs.
     */
    public void clearItems()
    {
        mItems.clear();
    }
	
		
    /**
     * Latitude and longitude must be set; a non-numeric result makes parseDouble throw
     * NumberFormatException before anything is added, so mItems is left unchanged.
     */
    public void addItem(RFMapWidget mapWidget, RFSandbox sandbox) throws RFShortcodeException
    {
        double		latitude;
        double		longitude;
        String title = null;
        String subtitle = null;
		
        latitude = Double.parseDouble(mItemLatitude.mValueExpr.eval(mapWidget, sandbox));
        longitude = Double.parseDouble(mItemLongitude.mValueExpr.eval(mapWidget, sandbox));
		
        // A null TagValue leaves the title null; an expression takes precedence over a fixed
        // value.
        if (mItemTitle != null)
        {
            if (mItemTitle.mValueExpr != null)
            {
                title = mItemTitle.mValueExpr.eval(mapWidget, sandbox);
            }
            else
            {
                title = mItemTitle.mValue;
            }
        }
		
        if (mItemSubtitle != null)
        {
            if (mItemSubtitle.mValueExpr != null)
            {
                subtitle = mItemSubtitle.mValueExpr.eval(mapWidget, sandbox);
            }
            else
            {
                subtitle = mItemSubtitle.mValue;
            }
        }

        // Degrees become integer microdegrees, truncated toward zero: 37.4219999 gives 37421999,
        // and -122.084 gives -122084000.
        GeoPoint pt = new GeoPoint((int)(latitude * 1000000), (int)(longitude * 1000000));
        RFMapItem item = new RFMapItem(pt, title, subtitle);

        // With an icon the marker may be set later by a download, so the item can be in mItems
        // with no marker for a while; hitTest then falls back to the default marker.
        if (mItemIcon != null)
    	{
        	String iconName = mItemIcon.mValueExpr.eval(mapWidget, sandbox);
        	grabItemBitmap(mapWidget.getActivity(), mapWidget, item, iconName);
    	}
        else // use default marker for map.
        {
        	item.setMarker(this.getDefaultMarker());
        }
		
        // Appended last, so its index is the previous size of mItems.
        mItems.add(item);
    }


    
    /**
     * Three cases in order: a device resource name is loaded from the app assets; an http or https
     * URL comes from the bitmap cache or is downloaded; anything else is tried as an asset path
     * first and then resolved against the project's download URL.
     */
    protected void grabItemBitmap(Activity activity, RFMapWidget rfMapWidget, RFMapItem item, String bitmapName)
    {
        if (Utility.isDeviceResource(bitmapName) == true)
        {
            String imageFileName = Utility.getDeviceResourceName(bitmapName);	

            if (getItemImageFromEmbeddedAsset(activity, item, imageFileName) == false)
                Log.e(TAG, "failed to get image from embedded asset " + imageFileName);
        }
        else if ((bitmapName != null) && ((bitmapName.startsWith("http://")) || (bitmapName.startsWith("https://")))) // its an url
        {
            
            // grab from super cache in memory.
            Bitmap bm = Config.getBitmapCache().getBitmap(activity, rfMapWidget, bitmapName, null);
            // On a cache hit the marker is set at once and the bitmap is registered with
            // RFImageWidget's count, as on every path that produces a bitmap.
            if (bm != null) {
                RFImageWidget.addBitmapToCount(bm, bitmapName);
                item.setMarker(boundCenterBottom(new BitmapDrawable(bm)));
            }
            else                { // download it
            	// On a miss the handler is wrapped in a BackgroundHandler and passed to
            	// WebService; the marker is set when the handler receives the connection.
            	SetItemImageHandler itemImageHandler = new SetItemImageHandler(activity, this, item, bitmapName);
            	BackgroundHandler imageHandler = new BackgroundHandler(itemImageHandler);
            	WebService.makeRequest(bitmapName, false, imageHandler);
            }
        }
        else if (getItemImageFromEmbeddedAsset(activity, item, bitmapName) == false)
        {
            //  use "name" only to index into default project directory!
            String imagePath = LoadView.getDownloadUrl(rfMapWidget, bitmapName);
            // LoadView gave no URL for this name, so the item keeps no marker of its own.
            if (imagePath == null)
            {
                Log.e(TAG, "grabImageBitmap bitmapName is null");
            }
            else
            {
                // grab from super cache in memory.
                Bitmap bm = Config.getBitmapCache().getBitmap(activity, rfMapWidget, imagePath, null);
                if (bm != null) {
                    RFImageWidget.addBitmapToCount(bm, imagePath);
                    item.setMarker(boundCenterBottom(new BitmapDrawable(bm)));
                }
                else                { // download it				
                	// The request goes to imagePath, while the handler keeps bitmapName for its
                	// log line; the handler takes the cache key from the connection's URL.
                	SetItemImageHandler itemImageHandler = new SetItemImageHandler(activity, this, item, bitmapName);
										
                	BackgroundHandler imageHandler = new BackgroundHandler(itemImageHandler);
                	WebService.makeRequest(imagePath, imageHandler);
                }
            }
        }
    }

    
    /**
     * Returns false for a null or empty name, an asset that cannot be opened, a failed decode or
     * an OutOfMemoryError, and true only after the item's marker has been set.
     */
    public boolean getItemImageFromEmbeddedAsset(Activity activity, RFMapItem item, String imageFileName)
    {
		boolean success = true;
        AssetManager assetManager = activity.getApplicationContext().getAssets();
        InputStream is = null;
		
        if ((imageFileName == null) || (imageFileName.equals("")))
            return( false );

        // Asset paths are relative, so a leading slash is dropped: "/img/pin.png" becomes
        // "img/pin.png".
        if (imageFileName.charAt(0) == '/')
            imageFileName = imageFileName.substring(1);
		
        try
        {
            is = assetManager.open(imageFileName);
			
            Bitmap b = null;

            // Catching OutOfMemoryError turns an oversized image into a false result instead of
            // ending the app.
            try { b = BitmapFactory.decodeStream(is); } catch(OutOfMemoryError oomex) { Utility.LogException(TAG, oomex); }
            if (b != null)
            {
                item.setMarker(boundCenterBottom(new BitmapDrawable(b)));
                RFImageWidget.addBitmapToCount(b, imageFileName);
            }
            else
                success = false;
        }
        catch (Exception e)
        {
            success = false;
        }
		finally
		{
			// Any exception while closing is swallowed, so the result already computed is
			// returned.
			try
			{
				is.close();
			}
			catch( Exception e ) {}
		}
		
		return( success );
    }

    /**
     * Bounding box in degrees; all four fields stay 0 when there are no items.
     */
    public class Extents
    {
        public double minLatitude;
        public double minLongitude;
        public double maxLatitude;
        public double maxLongitude;
		
        public Extents()
        {
            minLatitude = minLongitude = maxLatitude = maxLongitude = 0;
        }
    }
	
    /**
     * The first item seeds both minimum and maximum so the zero defaults do not widen the box:
     * items at (10, 20) and (12, 18) give min (10, 18) and max (12, 20).
     */
    public Extents getItemExtents()
    {
        Extents extents = new Extents();
        boolean first = true;
		
        Iterator<RFMapItem> iter = mItems.iterator();
        while (iter.hasNext() == true)
        {
            OverlayItem item = iter.next();
            GeoPoint pt = item.getPoint();

            // Divides by a double literal so microdegrees come back as fractional degrees rather
            // than truncated integers.
            double latitude = pt.getLatitudeE6()/1000000d;
            double longitude = pt.getLongitudeE6()/1000000d;
			
            if (first == true)
            {
                first = false;
                extents.minLatitude = latitude;
                extents.minLongitude = longitude;
				
                extents.maxLatitude = latitude;
                extents.maxLongitude = longitude;
            }
            else
            {
                if (latitude < extents.minLatitude)
                    extents.minLatitude = latitude;
                if (longitude < extents.minLongitude)
                    extents.minLongitude = longitude;
				
                if (latitude > extents.maxLatitude)
                    extents.maxLatitude = latitude;
                if (longitude > extents.maxLongitude)
                    extents.maxLongitude = longitude;
            }
        }		
		return( extents );
    }

    
    /**
     * Only ACTION_UP is consumed; it returns true even when no item is hit, and all other actions
     * return false so the map can still pan and zoom.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView)
    {
        boolean handled = false;
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            handled = true;
            int index = this.getHitTestIndex((int)event.getX(), (int)event.getY());
            if (index != -1)
            {	
            	// The map view's widget is cast to RFMapWidget, then its current index is set
            	// before the refresh and the actions run.
            	RFMapWidget rfMapWidget = (RFMapWidget)mRFMapView.getWidget();           
                rfMapWidget.setCurrentIndex(index);
                
                rfMapWidget.getLoadView().initRefresh("Widget Touch " + rfMapWidget.getId());

                // "touch" actions run before "touch-up" actions.
                rfMapWidget.executeMatchingActions("touch");
                rfMapWidget.executeMatchingActions("touch-up");      
            }
        }
        return( handled );
    }
    
	// returns the index of the last item whose marker contains the hit point, or -1
	public int getHitTestIndex(int hitX, int hitY)
	{
		// Every item is tested, so with overlapping markers the highest matching index is kept.
		int index = 0;
		int foundIndex = -1;
		Iterator<RFMapItem> iterItem = this.getItems().iterator();
		while (iterItem.hasNext() == true)
		{
			RFMapItem item = iterItem.next();
			
			if (hitTest(item, item.getMarker(0), hitX, hitY) == true)
			{
				foundIndex = index;
			}
			
			index ++;
		}
		
		return( foundIndex );
	}
       	
	/**
	 * Marker bounds are relative to the item's point; a 20x30 marker bounded bottom-centre spans
	 * (-10,-30) to (10,0), so a tap 5 px right of and 10 px above the point becomes (5,-10) and is
	 * inside.
	 */
	protected boolean hitTest(OverlayItem item, Drawable marker, int hitX, int hitY)
	{
		if (marker == null)
			marker = mDefaultMarker;
        Rect bounds = marker.getBounds();
        
		// Translate the item's geocoordinate into a screen coordinate
		Point itemScreenPt = new Point();
        // The projection maps the item's GeoPoint to pixels for the map's current pan and zoom, so
        // hits follow the visible position.
        mRFMapView.getProjection().toPixels(item.getPoint(), itemScreenPt);
		
        // Get coordinate relative to item's screen point
		int x = hitX - itemScreenPt.x;
		int y = hitY - itemScreenPt.y;
		
        return(bounds.contains(x, y));
	}
	
    /**
     * populate calls size and then createItem for each index, and both lock mItems so they read
     * the same list.
     */
    @Override
    public int size()
    {
        synchronized(mItems)
        {
            return( mItems.size() );
        }
    }
	
    @Override
    protected Item createItem(int i)
    {
        synchronized(mItems)
        {
            // Unchecked cast to the Item type parameter; the stored elements are RFMapItem.
            return((Item)mItems.get(i));
        }
    }
     
    /**
     * Exposes the protected populate so callers can refresh the overlay after adding or clearing
     * items.
     */
    public void finishPopulate()
    {
        populate();
    }
	
	// sets a map item's marker once its image download has completed
    protected class SetItemImageHandler extends Handler
    {
        protected Activity mActivity;
        protected RFMapOverlay<Item> mMapOverlay;
        protected RFMapItem	mItem;
        protected String mBitmapName;
        protected boolean mfCancel;
		
        /**
         * Created without a Looper, the handler runs on the creating thread's looper; it keeps the
         * overlay so a failed download can fall back to the default marker.
         */
        public SetItemImageHandler(Activity activity, RFMapOverlay<Item> mapOverlay, RFMapItem item, String bitmapName)
        {
            Log.d(TAG, "initiating request for " + bitmapName);
			
            mActivity = activity;
            mMapOverlay = mapOverlay;
            mItem = item;
            mBitmapName = bitmapName;
        }
		
        /**
         * Runs on the given looper and stores no overlay.
         */
        public SetItemImageHandler(Looper looper, Activity activity, RFMapItem item, String bitmapName)
        {
            super(looper);
			
            Log.d(TAG, "initiating request for " + bitmapName);
			
            mActivity = activity;
            mItem = item;
            mBitmapName = bitmapName;
            mfCancel = false;
        }
		
        public void setCancel(boolean cancel)
        {
            Log.d(TAG, "cancel request for " + mBitmapName);
            mfCancel = true;
        }
        
        /**
         * Only what == 0, where obj is the HttpURLConnection, is handled; other messages are
         * ignored. The bitmap is decoded through a CacheInputStream built on the connection stream
         * and a cache output stream keyed by the connection URL.
         */
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                FileOutputStream fos = null;
                CacheInputStream cis = null;
                InputStream is = null;
                Bitmap imageBitmap = null;				
				
                HttpURLConnection urlConnection = (HttpURLConnection)msg.obj;
				
                try
                {
                    is = new BufferedInputStream(urlConnection.getInputStream());
                    fos = Config.getBitmapCache().addStream(urlConnection.getURL().toString());
                    cis = new CacheInputStream(is, fos);
                    imageBitmap = BitmapFactory.decodeStream(cis);
                }
                catch(Exception x)
                {
                    Utility.LogException(TAG, x);
                }
                finally
                {
                    // Closing the cache stream closes both streams; when it was not built, the
                    // connection's stream is closed alone.
                    if (cis != null)
                    {
                        try
                        {
                            cis.close();
                            fos.close();
                        }
                        catch( Exception e ) {}
                    } 
                    else if (is != null)
                    {
                        try
                        {
                            is.close();
                        }
                        catch( Exception e ) {}
                    }
                }
				
                // A decoded bitmap becomes a bottom-centre marker; otherwise the default marker is
                // used so the item still draws and can be hit.
                if (imageBitmap != null)
                {
                    // Counted under the connection URL, which for project images is the resolved
                    // path rather than the bare name.
                    RFImageWidget.addBitmapToCount(imageBitmap, urlConnection.getURL().toString());

                    if (mItem != null)
                        mItem.setMarker(boundCenterBottom(new BitmapDrawable(imageBitmap)));
                }
                else
                {
                    Log.e(TAG, "null image for " + urlConnection.getURL().toString());

                    if (mItem != null)
                        mItem.setMarker(mMapOverlay.getDefaultMarker());
                    
                }
            }
        }
    }
	
	// sets a map item's marker from a bitmap
    public class SetItemImageRunnable implements Runnable
    {
        protected RFMapItem mMapItem;
        protected Bitmap mBitmap;
		
        public SetItemImageRunnable(RFMapItem mapItem, Bitmap bm)
        {
            mMapItem = mapItem;
            mBitmap = bm;
        }
		
        /**
         * Bounds are set bottom-centre as on the other paths, so hit testing lines up with this
         * marker.
         */
        public void run()
        {
            mMapItem.setMarker(boundCenterBottom(new BitmapDrawable(mBitmap)));
        }     
    }
}

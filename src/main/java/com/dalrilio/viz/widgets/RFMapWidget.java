package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

import com.dalrilio.viz.R;
import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.maps.RFMapItem;
import com.dalrilio.viz.maps.RFMapOverlay;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFMapView;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A map whose markers come from a data provider's rows; it is shown by the map activity. Each
 * row's "item-title", "item-subtitle", "item-latitude", "item-longitude" and "item-icon" are read
 * with the row current; "center-lat", "center-lon" and "zoom-level" place the map.
 */
public class RFMapWidget extends RFListDataWidget
{
    protected static final String TAG = "RFMapWidget";

    protected int mCurrentIndex = -1;
    protected RFMapOverlay<RFMapItem> mOverlay;
    /** The data row of each marker, as a row whose item fails has none. */
    protected List<Integer> mItemRows = new ArrayList<Integer>();
    protected double mCenterLatitude = 0;
    protected double mCenterLongitude = 0;

    public RFMapWidget(Activity activity, boolean fAssignTagValues, String name)
    {
        super(activity, name);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void createView(Context context)
    {
        RFMapView mapView = new RFMapView(this, context);
        // The overlay is made with the view because setPropertiesInternal hands it the item tags.
        // realizeView makes the view before it sets properties.
        mOverlay = new RFMapOverlay<RFMapItem>(context.getResources().getDrawable(R.drawable.pushpin), mapView);
        mapView.getOverlays().add(mOverlay);
        mView = mapView;
    }

    /** The marker the user touched becomes the current one, and its row the current row. */
    public void setCurrentIndex(int index)
    {
        mCurrentIndex = index;
        // index is a marker index, from 0 to the marker count less one. Markers skip the rows that
        // failed: with rows 0, 1 and 2 where row 1 fails, marker 1 makes row 2 current.
        mListDataIndex = mItemRows.get(index);
    }

    @Override
    protected List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox sandbox) throws RFShortcodeException
    {
        RFMapView mapView = (RFMapView)mView;
        boolean fCenterChanged = false;
        List<TagValue> unprocessed = new ArrayList<TagValue>();
        for (TagValue tagValue : super.setPropertiesInternal(tagValues, sandbox)) {
            String tag = tagValue.mTag;
            // the item tags keep their expressions, which the overlay reads for each row
            if (tag.equals(RFConstants.ITEM_TITLE))
                mOverlay.setItemTitle(tagValue);
            else if (tag.equals(RFConstants.ITEM_SUBTITLE))
                mOverlay.setItemSubtitle(tagValue);
            else if (tag.equals(RFConstants.ITEM_LATITUDE))
                mOverlay.setItemLatitude(tagValue);
            else if (tag.equals(RFConstants.ITEM_LONGITUDE))
                mOverlay.setItemLongitude(tagValue);
            else if (tag.equals(RFConstants.ITEM_ICON))
                mOverlay.setItemIcon(tagValue);
            else if (tag.equals(RFConstants.CENTER_LAT)) {
                // A value that is not a number throws out of this method, and the later tags are
                // not applied.
                mCenterLatitude = Double.parseDouble(tagValue.mValue);
                fCenterChanged = true;
            }
            else if (tag.equals(RFConstants.CENTER_LON)) {
                mCenterLongitude = Double.parseDouble(tagValue.mValue);
                fCenterChanged = true;
            }
            else if (tag.equals(RFConstants.ZOOM_LEVEL))
                mapView.getController().setZoom(Integer.parseInt(tagValue.mValue));
            else
                unprocessed.add(tagValue);
        }
        // The map is moved once, after both coordinates are read. A lone center tag keeps the
        // other coordinate's last value, which is 0 at first.
        if (fCenterChanged)
            mapView.getController().setCenter(new GeoPoint((int)(mCenterLatitude * 1000000), (int)(mCenterLongitude * 1000000)));
        return unprocessed;
    }

    @Override
    public boolean autoExecute(List<TagValue> tagValues)
    {
        return true;
    }

    /** Makes a marker for each row of the data provider; a row whose item fails is left out. */
    @Override
    public boolean execute(RFObject callerObject) throws Exception
    {
        RFSandbox sandbox = getSandbox(true);
        RFDataProvider dataProvider = sandbox.getDataProviderById(getRowDataId());
        // The overlay is cleared even with no provider, so a missing provider leaves an empty map.
        mOverlay.setDataProvider(dataProvider);
        mOverlay.clearItems();
        mItemRows.clear();
        mCurrentIndex = -1;
        if (dataProvider != null) {
            int count = dataProvider.getCount(getRowDataPath());
            for (int i = 0; i < count; i++) {
                // The overlay reads the item expressions at the current row, so the row is set
                // before each marker is made. It is reset to -1 afterwards.
                mListDataIndex = i;
                try {
                    mOverlay.addItem(this, sandbox);
                    // A row is recorded only after its marker is made, so mItemRows stays in step
                    // with the markers.
                    mItemRows.add(i);
                }
                catch (Exception ex) {
                    Utility.LogException(TAG, ex);
                }
            }
            mListDataIndex = -1;
        }
        // The overlay is finished only after all its items are added, and then the view is
        // redrawn.
        mOverlay.finishPopulate();
        mView.invalidate();
        return true;
    }
}

package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * A widget whose rows come from a data provider: "row-data-id" names the provider and
 * "row-data-path" the XPath of the rows in its data.
 */
public class RFListDataWidget extends RFDataWidget
{
    protected String mRowDataId;
    protected String mRowDataPath;
    protected int mSelectedIndex = -1;
    /** The row a widget inside the list shows; -1 when it shows none. */
    protected int mListDataIndex = -1;

    public RFListDataWidget(Activity activity, String name)
    {
        super(activity, name);
    }

    public String getRowDataId()
    {
        return mRowDataId;
    }

    public String getRowDataPath()
    {
        return mRowDataPath;
    }

    /** A list takes its own touches, to scroll and to pick its rows. */
    @Override
    public boolean handlesEvents()
    {
        return true;
    }

    /**
     * The rows are built as the widget is made (those its provider has yet), so the widgets after
     * it can read them, and again when the provider's data changes.
     */
    @Override
    public void realizeView(Context context)
    {
        super.realizeView(context);
        try {
            // A failure while building the rows is logged, so making the page goes on.
            execute(this);
        }
        catch (Exception ex) {
            Utility.LogException("RFListDataWidget", ex);
        }
    }

    public void setSelectedItem(int index)
    {
        mSelectedIndex = index;
    }

    @Override
    protected List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox sandbox) throws RFShortcodeException
    {
        List<TagValue> unprocessed = new ArrayList<TagValue>();
        // The base tags are taken first; only the rest are checked for the row tags.
        for (TagValue tagValue : super.setPropertiesInternal(tagValues, sandbox)) {
            if (tagValue.mTag.equals("row-data-id"))
                mRowDataId = tagValue.mValue;
            else if (tagValue.mTag.equals("row-data-path"))
                mRowDataPath = tagValue.mValue;
            else
                unprocessed.add(tagValue);
        }
        // fed by a provider, "item-text" and "item-value" are read at each of its rows
        RFDataProvider provider = (mRowDataId == null || mRowDataPath == null || sandbox == null) ? null : sandbox.getDataProviderById(mRowDataId);
        // Without a provider, the item tags pass through unchanged.
        for (TagValue tagValue : unprocessed) {
            if (provider != null && (tagValue.mTag.equals(RFConstants.ITEM_TEXT) || tagValue.mTag.equals(RFConstants.ITEM_VALUE)))
                tagValue.mValue = StringUtil.arrayToQuotedString(provider.getStringList(mRowDataPath, tagValue.mValue), StringUtil.ESCAPE_CHARS, '\\', '"');
        }
        return unprocessed;
    }

    /** The list the widget is in, or is, or null. */
    public static RFListDataWidget getParentListData(RFWidget widget)
    {
        // The search starts at the widget itself and goes up through any kind of parent.
        for (RFObject object = widget; object != null; object = object.getParent()) {
            if (object instanceof RFListDataWidget)
                return (RFListDataWidget)object;
        }
        return null;
    }

    public static int getListDataIndex(RFWidget widget)
    {
        // Unlike getParentListData, this stops at the first parent that is not a widget. The
        // nearest list wins when lists are nested.
        for (RFObject object = widget; object instanceof RFWidget; object = object.getParent()) {
            if (object instanceof RFListDataWidget)
                return ((RFListDataWidget)object).mListDataIndex;
        }
        return -1;
    }
}

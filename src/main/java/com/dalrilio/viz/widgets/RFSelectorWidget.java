/*
 * Backs a drop-down selector (an RFSelector view) whose items come from an RFSpinnerAdapter that
 * execute builds on its first call, with or without a data provider found by the row data id.
 * setPropertiesInternal and getPropertiesInternal map tags such as item-text, item-value, the
 * selected-item tags, font and color onto fields and the view's selection, and return the tags
 * they do not handle. mItemText and mItemValue are read at the same index as the view's selected
 * position. mfShouldFireNextItemSelected is cleared before some code-driven selection changes, so
 * that fireItemSelected skips the next item-selected action once and then re-arms.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.adapters.RFSpinnerAdapter;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFSelector;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

public class RFSelectorWidget extends RFListDataWidget
{
    protected static final String TAG = "RFSelectorWidget";
    /**
     * Null until the first execute call, so text lookups through the adapter fail or return null
     * before then.
     */
    protected RFSpinnerAdapter mAdapter;

    protected String[] mItemText = null;
    protected String[] mItemValue = null;
    protected String mFont = null;
    /**
     * Defaults to opaque white; getPropertiesInternal writes it back as "#" followed by the hex
     * value.
     */
    protected int mColor = 0xffffffff;
    protected NodeList mNodeListText = null;
    protected NodeList mNodeListValue = null;
    protected int mSelectedIndex = -1;
    /**
     * Kept so that execute can apply a selected-item-text value that arrived before the adapter
     * existed.
     */
    protected String mSelectedItemText = null;
    protected final int SPINNER_SIZE = 30;
    /**
     * When false, the next fireItemSelected call suppresses the "item-selected" actions once.
     */
    protected boolean mfShouldFireNextItemSelected = true;

    public RFSelectorWidget(Activity activity, boolean fAssignTagValues, String strWidgetName)
    {
        super(activity, strWidgetName);
        // Without this call mView stays as the base class left it until createView runs, yet the
        // property methods and execute all cast mView to RFSelector.
        if (fAssignTagValues)
        {
            createView(activity);
        }

        // applyBackgroundColor is overridden below, so this value is stored but not applied to the
        // view there.
        mBackgroundColor = 0xff000000;          // default to opaque black background
        mNotifyParentOfLayoutChanges = false;
    }

    @Override
    public void createView(Context context)
    {
        mView = new RFSelector(this, context);
    }

    public NodeList getNodeListText()
    {
        return mNodeListText;
    }

    public NodeList getNodeListValue()
    {
        return mNodeListValue;
    }

    public String[] getItemText()
    {
        return mItemText;
    }

    public String[] getItemValue()
    {
        return mItemValue;
    }

    public String getFont()
    {
        return mFont;
    }

    public int getColor()
    {
        return mColor;
    }

    /**
     * Scans through the data items in the adapter, looking for an item with the supplied text, and
     * sets the selection to that index value.
     *
     * @param text - the text of the data item that we want to select
     * @return true if the text was found, false otherwise
     */
    public boolean setSelectedItemText(String text)
    {
        // if the string is null, don't bother searching; before execute there are no items yet,
        // and execute selects mSelectedItemText once it has made them
        if (text == null || mAdapter == null)
        {
            return false;
        }

        // loop through the data source, searching for the text
        RFSelector selectorView = (RFSelector) mView;
        // Linear scan where the first match wins, so duplicate texts always select the lowest
        // index.
        int count = mAdapter.getCount();
        String item = "";
        for (int i = 0; i < count; i++)
        {
            item = mAdapter.getItemText(i);
            if (item.equals(text))
            {
                selectorView.setSelection(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Example: after a selected-item-index tag clears the flag, the first call runs no actions and
     * sets the flag again, and the second call runs "item-selected".
     */
    public void fireItemSelected()
    {
        if (mfShouldFireNextItemSelected)
        {
            executeMatchingActions("item-selected");
        }
        mfShouldFireNextItemSelected = true;
    }

    /**
     * Reads from the adapter rather than from mItemText, unlike getCurrentText and getFormValue,
     * and returns null before execute has built the adapter.
     */
    public String getSelectedItemText()
    {
        RFSelector selectorView = (RFSelector) mView;
        int index = selectorView.getSelectedItemPosition();
        return (mAdapter != null) ? mAdapter.getItemText(index) : null;
    }

    @Override
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox) throws RFShortcodeException
    {
        // The parent class handles the tag list first, and only the tags it leaves are examined
        // here.
        List<TagValue> tagValues = super.setPropertiesInternal(tagValueList, sandbox);

        RFSelector selectorView = (RFSelector) mView;

        ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
        int iProp = 0;
        while (iProp < tagValues.size())
        {
            TagValue tagVal = tagValues.get(iProp);
            // Unlike selected-item-index, this tag leaves the flag set, so the selection change
            // may run item-selected actions.
            if (tagVal.mTag.equals("row-index"))
            {
                // parseInt throws NumberFormatException for a non-numeric value, and that
                // exception leaves this method.
                int indexValue = Integer.parseInt(tagVal.mValue);

                selectorView.setSelection(indexValue);
            }
            else if (tagVal.mTag.equals("item-text"))
            {
                // Splits a list of double-quoted strings, with backslash as the escape character,
                // into the item texts.
                mItemText = StringUtil.quotedStringToArray(tagVal.mValue, '\\', '"');
            }
            else if (tagVal.mTag.equals("item-value"))
            {
                mItemValue = StringUtil.quotedStringToArray(tagVal.mValue, '\\', '"');
            }
            else if (tagVal.mTag.equals("selected-item-index"))
            {
                int selectedIndex = Integer.parseInt(tagVal.mValue);
                mfShouldFireNextItemSelected = false;
                selectorView.setSelection(selectedIndex);
            }
            else if (tagVal.mTag.equals("selected-item-text"))
            {
                mSelectedItemText = tagVal.mValue;
                mfShouldFireNextItemSelected = false;
                // Before execute the adapter is null, so this call returns false; the text is kept
                // in mSelectedItemText and applied when execute builds the adapter.
                setSelectedItemText(mSelectedItemText);
            }
            else if (tagVal.mTag.equals("selected-item-value"))
            {
                // Only works if an item-value tag was handled earlier, in this call or an earlier
                // one, so item-value must come before selected-item-value in the list. The first
                // equal value wins, no match leaves the selection unchanged, and the flag is not
                // cleared.
                if (mItemValue != null)
                {
                    for (int i = 0; i < mItemValue.length; i++)
                    {
                        if (mItemValue[i].equals(tagVal.mValue))
                        {
                            selectorView.setSelection(i);
                            break;
                        }
                    }
                }
            }
            else if (tagVal.mTag.equals("font"))
            {
                mFont = tagVal.mValue;
            }
            else if (tagVal.mTag.equals("color"))
            {
                mColor = Utility.getColorHexValue(tagVal.mValue);
            }
            else
            {
                unprocessedTagValues.add(tagVal);
            }
            iProp++;
        }
        return unprocessedTagValues;
    }

    /**
     * Returns "" when no item is selected or the position is outside mItemText, whereas
     * getFormValue returns null in the same cases.
     */
    public String getCurrentText()
    {
        String current = "";
        RFSelector selectorView = (RFSelector) mView;
        if (mItemText != null)
        {
            int index = selectorView.getSelectedItemPosition();
            if (index >= 0 && index < mItemText.length)
            {
                current = mItemText[index];
            }
        }
        return current;
    }

    @Override
    public void applyBackgroundColor(int color)
    {
        // intentionally does not apply the background color to the view
    }

    @Override
    public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList)
    {
        // Fills each handled tag's mValue in place from current state and returns the tags left
        // unhandled.
        List<TagValue> tagValues = super.getPropertiesInternal(tagValueList);
        RFSelector selectorView = (RFSelector) mView;
        ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
        int iProp = 0;
        while (iProp < tagValues.size())
        {
            TagValue tagVal = tagValues.get(iProp);
            if (tagVal.mTag.equals("row-index"))
            {
                // Reports the same position as selected-item-index.
                tagVal.mValue = Integer.toString(selectorView.getSelectedItemPosition());
            }
            else if (tagVal.mTag.equals("item-text"))
            {
                tagVal.mValue = StringUtil.arrayToQuotedString(mItemText, StringUtil.ESCAPE_CHARS, '\\', '"');
            }
            else if (tagVal.mTag.equals("item-value"))
            {
                tagVal.mValue = StringUtil.arrayToQuotedString(mItemValue, StringUtil.ESCAPE_CHARS, '\\', '"');
            }
            else if (tagVal.mTag.equals("selected-item-index"))
            {
                tagVal.mValue = Integer.toString(selectorView.getSelectedItemPosition());
            }
            else if (tagVal.mTag.equals("selected-item-text"))
            {
                // Null before execute, because there is no adapter yet.
                tagVal.mValue = getSelectedItemText();
            }
            else if (tagVal.mTag.equals("selected-item-value"))
            {
                // If the position has no matching value, mValue is left as it came in.
                if (mItemValue != null)
                {
                    int index = selectorView.getSelectedItemPosition();
                    if (index >= 0 && index < mItemValue.length)
                    {
                        tagVal.mValue = mItemValue[index];
                    }
                }
            }
            else if (tagVal.mTag.equals("font"))
            {
                tagVal.mValue = mFont;
            }
            else if (tagVal.mTag.equals("color"))
            {
                tagVal.mValue = "#" + Utility.toColorHexValue(mColor);
            }
            else
            {
                unprocessedTagValues.add(tagVal);
            }
            iProp++;
        }
        return unprocessedTagValues;
    }

    @Override
    public String getFormValue()
    {
        // Null when there are no item texts or the position is out of range, which
        // isFormValueValid treats as invalid for a required field.
        String formValue = null;
        if (mItemText != null)
        {
            RFSelector spinner = (RFSelector) mView;
            int index = spinner.getSelectedItemPosition();
            if (index >= 0 && index < mItemText.length)
            {
                formValue = mItemText[index];
            }
        }
        return formValue;
    }

    @Override
    public boolean isFormValueValid()
    {
        // A field that is not required is always valid; a required one fails on a null or empty
        // text.
        boolean isValid = true;
        if (mfIsRequired)
        {
            String formValue = getFormValue();
            if (formValue == null)
            {
                return false;
            }
            // if the selected value from the spinner is "", then invalid
            if (formValue.equalsIgnoreCase(""))
            {
                return false;
            }
        }
        return isValid;
    }

    /**
     * Always returns an empty array.
     */
    @Override
    public RFWidget[] getSubwidgets()
    {
        return new RFWidget[0];
    }

    @Override
    public boolean autoExecute(List<TagValue> tagValues)
    {
        // Returns true for any tag list.
        return true;
    }

    @Override
    public boolean execute(RFObject callerObject)
    {
        // The first call builds and attaches the adapter; later calls only tell it that the data
        // changed.
        RFSelector selectorView = (RFSelector) mView;

        if (mAdapter == null)
        {
            RFSandbox sandbox = callerObject.getSandbox(false);
            RFDataProvider dataProvider = sandbox.getDataProviderById(getRowDataId());

            if (dataProvider == null)
            {
                // Without a provider the adapter is built from the widget alone.
                mAdapter = new RFSpinnerAdapter(this);
            }
            else
            {
                mAdapter = new RFSpinnerAdapter(this, dataProvider);
            }

            selectorView.setAdapter(mAdapter);
            // Applies any text saved from an earlier selected-item-text tag, now that the adapter
            // has items to search.
            setSelectedItemText(mSelectedItemText);
        }
        else
        {
            mAdapter.notifyDataSetChanged();
        }

        // Cleared so that re-applying the current position on the next line does not run
        // item-selected actions.
        mfShouldFireNextItemSelected = false;
        selectorView.setSelection(selectorView.getSelectedItemPosition(), true);

        return true;
    }


}

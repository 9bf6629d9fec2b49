package com.dalrilio.viz.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrilio.viz.R;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.widgets.RFSelectorWidget;
import com.dalrilio.viz.widgets.RFTextWidget;

/**
 * Items of a selector widget: its "item-text" list, which with a data provider holds the text at
 * each of the provider's rows. Each item is shown in R.layout.spinnertextview with the widget's
 * font and color. The items are read again on notifyDataSetChanged, after the provider's data
 * changes.
 */
public class RFSpinnerAdapter extends BaseAdapter
{
    protected RFSelectorWidget mWidget;
    /**
     * Never null: it starts empty and a null item list is replaced by an empty one. This lets
     * getCount and getItemText skip null checks.
     */
    protected String[] mItemText = new String[0];

    public RFSpinnerAdapter(RFSelectorWidget widget)
    {
        this(widget, null);
    }

    public RFSpinnerAdapter(RFSelectorWidget widget, RFDataProvider provider)
    {
        mWidget = widget;
        // Items are read here and again on each notifyDataSetChanged. In between, the adapter
        // shows this snapshot.
        loadItems();
    }

    protected void loadItems()
    {
        String[] items = mWidget.getItemText();
        mItemText = (items != null) ? items : new String[0];
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Reloaded before notifying, so the views rebuilt by the notification see the new items.
        loadItems();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mItemText.length;
    }

    /** The text of the item, or "" for a position outside the list. */
    public String getItemText(int position)
    {
        // An out-of-range position returns "" instead of throwing, e.g. position 3 of a three-item
        // list.
        return (position >= 0 && position < mItemText.length) ? mItemText[position] : "";
    }

    @Override
    public Object getItem(int position)
    {
        return getItemText(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView textView = (TextView)convertView;
        // Font and color are applied only when a view is inflated. A recycled view keeps the
        // styling it was given then.
        if (textView == null) {
            textView = (TextView)LayoutInflater.from(parent.getContext()).inflate(R.layout.spinnertextview, parent, false);
            if (mWidget.getFont() != null)
                RFTextWidget.parseFont(textView, mWidget.getFont());
            textView.setTextColor(mWidget.getColor());
        }
        textView.setText(getItemText(position));
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Dropdown rows use the same view and styling as the selected row.
        return getView(position, convertView, parent);
    }
}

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

import org.w3c.dom.NodeList;

/**
 * Items of a selector widget: its "item-text" list, or, with a data provider, one item per row of
 * the provider's data. Each item is shown in R.layout.spinnertextview with the widget's font and
 * color. The items are read again on notifyDataSetChanged, after the provider's data changes.
 */
public class RFSpinnerAdapter extends BaseAdapter
{
    protected RFSelectorWidget mWidget;
    protected RFDataProvider mProvider;
    protected String[] mItemText = new String[0];

    public RFSpinnerAdapter(RFSelectorWidget widget)
    {
        this(widget, null);
    }

    public RFSpinnerAdapter(RFSelectorWidget widget, RFDataProvider provider)
    {
        mWidget = widget;
        mProvider = provider;
        loadItems();
    }

    /**
     * Without a provider the items are the widget's item-text. With one they are the text of the
     * widget's node list when it has one; otherwise the provider's rows at "row-data-path", each
     * read at the XPath given as the widget's item-text ("." when none: the row's own text).
     */
    protected void loadItems()
    {
        String[] items = null;
        if (mProvider == null) {
            items = mWidget.getItemText();
        }
        else if (mWidget.getNodeListText() != null) {
            NodeList nodes = mWidget.getNodeListText();
            items = new String[nodes.getLength()];
            for (int i = 0; i < items.length; i++)
                items[i] = nodes.item(i).getTextContent();
        }
        else if (mWidget.getRowDataPath() != null) {
            String[] itemText = mWidget.getItemText();
            String textPath = (itemText != null && itemText.length > 0) ? itemText[0] : ".";
            items = mProvider.getStringList(mWidget.getRowDataPath(), textPath);
        }
        mItemText = (items != null) ? items : new String[0];
    }

    @Override
    public void notifyDataSetChanged()
    {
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
        return getView(position, convertView, parent);
    }
}

/*
 * Keeps a scope's data providers in a list in the order they were added, each paired with an
 * imported flag, and its widgets in a map keyed by id. Provider lookup scans the list, so with
 * duplicate ids the first one added wins. Widget lookup goes through the map, where a later widget
 * with the same id replaces the earlier one.
 */
package com.dalrilio.viz;

import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A scope: the data providers and widgets that shortcodes and actions can name by id. Each page
 * has one, and each user widget has its own, holding the ids it imports.
 */
public class RFSandbox
{
    public static class DataProviderImported
    {
        public RFDataProvider mRFDataProvider;
        public boolean mfImported;

        public DataProviderImported(RFDataProvider provider, boolean fImported)
        {
            mRFDataProvider = provider;
            mfImported = fImported;
        }
    }

    protected List<DataProviderImported> mDataProviders = new ArrayList<DataProviderImported>();
    protected Map<String, RFWidget> mWidgets = new LinkedHashMap<String, RFWidget>();

    public RFDataProvider getDataProviderById(String id)
    {
        for (DataProviderImported entry : mDataProviders) {
            // A null id matches nothing, not even a provider whose own id is null.
            if (id != null && id.equals(entry.mRFDataProvider.getId()))
                return entry.mRFDataProvider;
        }
        return null;
    }

    public Iterator<DataProviderImported> getDataProviderIterator()
    {
        return mDataProviders.iterator();
    }

    public void addDataProvider(RFDataProvider provider, boolean fImported)
    {
        mDataProviders.add(new DataProviderImported(provider, fImported));
    }

    public void addDataProviderList(List<RFDataProvider> providers, boolean fImported)
    {
        for (RFDataProvider provider : providers)
            addDataProvider(provider, fImported);
    }

    public void addWidget(RFWidget widget)
    {
        // Widgets without an id are never stored and so can never be found.
        if (widget.getId() != null)
            mWidgets.put(widget.getId(), widget);
    }

    public void addWidgetList(List<RFWidget> widgets)
    {
        for (RFWidget widget : widgets)
            addWidget(widget);
    }

    public void removeWidget(RFWidget widget)
    {
        // Removes the entry only if the map still holds this exact instance, so a widget already
        // replaced under its id leaves the newer one in place.
        if (widget.getId() != null && mWidgets.get(widget.getId()) == widget)
            mWidgets.remove(widget.getId());
    }

    public RFWidget findWidgetById(String id)
    {
        return id == null ? null : mWidgets.get(id);
    }
}

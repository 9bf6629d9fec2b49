package com.dalrilio.viz.widgets;

import android.app.Activity;

import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.parser.RFMLParser;

/** A widget fed by a data provider: the provider named by its "row-data-id" updates it. */
public class RFDataWidget extends RFWidget
{
    public RFDataWidget(Activity activity, String name)
    {
        super(activity, name);
    }

    /** Makes each list widget under root a dependent of the data provider its rows come from. */
    public static void addReferences(RFWidget root)
    {
        for (RFWidget widget : RFMLParser.getWidgetTree(root)) {
            // Only list widgets are linked. A list with no row-data-id, no sandbox, or an id its
            // sandbox does not know stays unlinked, and no error is raised.
            if (widget instanceof RFListDataWidget) {
                String rowDataId = ((RFListDataWidget)widget).getRowDataId();
                RFSandbox sandbox = widget.getSandbox(true);
                RFDataProvider provider = (rowDataId == null || sandbox == null) ? null : sandbox.getDataProviderById(rowDataId);
                if (provider != null)
                    provider.addNotifyChild(widget);
            }
        }
    }
}

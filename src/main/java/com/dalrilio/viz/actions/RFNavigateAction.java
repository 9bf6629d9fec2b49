package com.dalrilio.viz.actions;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;

import java.util.List;

/**
 * Moves between the views of the app: &lt;action type="navigate" view="id"/&gt; shows the view
 * on top of the current one; "navigation-type" pop or pop-to-root goes back one view or to the
 * first.
 */
public class RFNavigateAction extends RFAction
{
    protected static boolean sfInNavigation = false;

    public RFNavigateAction(List<TagValue> tagValues)
    {
        super(tagValues);
    }

    public static boolean inNavigation()
    {
        return sfInNavigation;
    }

    @Override
    protected void run(RFObject owner, RFSandbox sandbox, List<TagValue> params) throws Exception
    {
        LoadView loadView = owner.getLoadView();
        String navigationType = value("navigation-type", params);
        sfInNavigation = true;
        try {
            if ("pop".equals(navigationType))
                loadView.popView(owner.getActivity());
            else if ("pop-to-root".equals(navigationType))
                loadView.popToRoot(owner.getActivity());
            else
                loadView.pushView(owner.getActivity(), value("view", params));
        }
        finally {
            sfInNavigation = false;
        }
    }
}

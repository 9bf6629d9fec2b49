package com.dalrilio.viz.actions;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFConstants;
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
    /**
     * Static, so there is one flag for the process. It is true only while a push or pop is in
     * progress.
     */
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
        String navigationType = value(RFConstants.NAVIGATION_TYPE, params);
        // Reset in finally, so a navigation that throws does not leave the flag set.
        sfInNavigation = true;
        try {
            // Any navigation-type other than pop or pop-to-root, including none, pushes the view
            // named by "view".
            if (RFConstants.POP.equals(navigationType))
                loadView.popView(owner.getActivity());
            else if (RFConstants.POP_TO_ROOT.equals(navigationType))
                loadView.popToRoot(owner.getActivity());
            else
                loadView.pushView(owner.getActivity(), value(RFConstants.VIEW, params));
        }
        finally {
            sfInNavigation = false;
        }
    }
}

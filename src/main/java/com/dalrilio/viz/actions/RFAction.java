package com.dalrilio.viz.actions;

import android.widget.Toast;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.parser.RFMLParser;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.Arrays;
import java.util.List;

/**
 * What the markup does on an event: &lt;action on="event" type=".."/&gt;. "set" gives its other
 * attributes as properties to the widget "widget-id" or data provider "datasource-id" (else to
 * the object that holds the action), "function" runs "function-name" on it with the other
 * attributes as parameters, "raise-event" fires "event-name" on every widget of the page. With
 * "should-validate-input" the action runs only when the page's required fields are filled in.
 */
public class RFAction
{
    protected static final String TAG = "RFAction";
    /**
     * These tags configure the action itself. They are never passed on as properties or function
     * parameters.
     */
    protected static final List<String> RESERVED = Arrays.asList(RFConstants.ON, RFConstants.TYPE, RFConstants.WIDGET_ID, RFConstants.DATASOURCE_ID,
            RFConstants.FUNCTION_NAME, RFConstants.EVENT_NAME, RFConstants.TITLE, RFConstants.SHOULD_VALIDATE_INPUT, RFConstants.VALIDATION_ERROR_MESSAGE);

    protected List<TagValue> mTagValues;
    /**
     * Passed to owner.getSandbox to choose the scope in which ids are looked up.
     */
    protected boolean mfCallerScope = false;

    public RFAction(List<TagValue> tagValues)
    {
        mTagValues = tagValues;
    }

    public void setCallerScope(boolean fCallerScope)
    {
        mfCallerScope = fCallerScope;
    }

    public String getTagValue(String tag)
    {
        TagValue tagValue = TagValue.find(tag, mTagValues);
        return tagValue == null ? null : tagValue.mValue;
    }

    public boolean matches(String when)
    {
        // Compared exactly, so an action without "on" matches nothing.
        return when != null && when.equals(getTagValue(RFConstants.ON));
    }

    public void execute(RFObject owner)
    {
        try {
            // Shortcodes are evaluated anew on each run, so the action sees current values.
            RFSandbox sandbox = owner.getSandbox(mfCallerScope);
            List<TagValue> params = TagValue.evaluateList(owner, mTagValues, sandbox);
            // Validation happens only when should-validate-input reads true. The message is taken
            // from the evaluated parameters.
            if (!Utility.getBoolean(value(RFConstants.SHOULD_VALIDATE_INPUT, params))
                    || isInputValid(owner, value(RFConstants.VALIDATION_ERROR_MESSAGE, params)))
                run(owner, sandbox, params);
        }
        catch (Exception ex) {
            // Any failure, including a shortcode error, is logged and ends the action. The layout
            // request below still runs.
            Utility.LogException(TAG, ex);
        }
        LoadView.requestLayout();
    }

    protected void run(RFObject owner, RFSandbox sandbox, List<TagValue> params) throws Exception
    {
        String type = value(RFConstants.TYPE, params);
        RFObject target = owner;
        // widget-id takes precedence over datasource-id. An id missing from the scope leaves
        // target null, which is logged rather than thrown.
        if (value(RFConstants.WIDGET_ID, params) != null)
            target = sandbox.findWidgetById(value(RFConstants.WIDGET_ID, params));
        else if (value(RFConstants.DATASOURCE_ID, params) != null)
            target = sandbox.getDataProviderById(value(RFConstants.DATASOURCE_ID, params));
        if (target == null) {
            android.util.Log.e(TAG, "action " + type + " names no object in " + owner);
            return;
        }

        if (RFConstants.SET.equals(type)) {
            // Parameters are set in list order, so for a repeated tag the last value wins.
            for (TagValue param : params) {
                if (!RESERVED.contains(param.mTag))
                    target.setProperty(param.mTag, param.mValue);
            }
        }
        else if (RFConstants.FUNCTION.equals(type)) {
            RFPropertiesImpl functionParams = new RFPropertiesImpl();
            for (TagValue param : params) {
                if (!RESERVED.contains(param.mTag))
                    functionParams.setStringProperty(param.mTag, param.mValue);
            }
            // A false return is only logged.
            if (!target.applyFunction(value(RFConstants.FUNCTION_NAME, params), functionParams))
                android.util.Log.e(TAG, target + " has no function " + value(RFConstants.FUNCTION_NAME, params));
        }
        else if (RFConstants.RAISE_EVENT.equals(type)) {
            LoadView loadView = owner.getLoadView();
            // Starts from the page's main widget, so the event reaches every widget of the page
            // wherever the action sits.
            loadView.executeAllActions(loadView.getMainWidget(), value(RFConstants.EVENT_NAME, params));
        }
        else {
            android.util.Log.e(TAG, "unknown action type " + type);
        }
    }

    /**
     * Whether every widget of the page holds a valid form value (a required one is filled in);
     * if not, the message, or the default one, is shown.
     */
    protected static boolean isInputValid(RFObject owner, String message)
    {
        // Stops at the first invalid widget, so at most one toast is shown.
        for (RFWidget widget : RFMLParser.getWidgetTree(owner.getLoadView().getMainWidget())) {
            if (!widget.isFormValueValid()) {
                Toast.makeText(owner.getActivity(), message != null ? message : RFConstants.DEFAULT_VALIDATION_ERROR_MESSAGE,
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    protected static String value(String tag, List<TagValue> params)
    {
        TagValue tagValue = TagValue.find(tag, params);
        return tagValue == null ? null : tagValue.mValue;
    }
}

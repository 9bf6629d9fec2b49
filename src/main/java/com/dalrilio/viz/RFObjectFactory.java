/*
 * Turns a markup element name into a new widget or data provider object. Each branch accepts
 * either of a pair of name constants through is, and the first match in the chain wins. Widgets
 * are built with the activity, a false flag and the element name, and the vertical and horizontal
 * layout names give the same layout class with a flow tag preset. Names that no branch knows give
 * null from both factory methods, so callers must check the result.
 */
package com.dalrilio.viz;

import android.app.Activity;

import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.dataproviders.RFFileDataProvider;
import com.dalrilio.viz.dataproviders.RFJSONDataProvider;
import com.dalrilio.viz.dataproviders.RFReferenceDataProvider;
import com.dalrilio.viz.widgets.RFEmailWidget;
import com.dalrilio.viz.widgets.RFHtmlWidget;
import com.dalrilio.viz.widgets.RFImageWidget;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFMapWidget;
import com.dalrilio.viz.widgets.RFMediaPickerWidget;
import com.dalrilio.viz.widgets.RFMovieWidget;
import com.dalrilio.viz.widgets.RFPDFWidget;
import com.dalrilio.viz.widgets.RFSelectorWidget;
import com.dalrilio.viz.widgets.RFStoreItem;
import com.dalrilio.viz.widgets.RFTextInputWidget;
import com.dalrilio.viz.widgets.RFTextWidget;
import com.dalrilio.viz.widgets.RFTimerWidget;
import com.dalrilio.viz.widgets.RFUserWidget;
import com.dalrilio.viz.widgets.RFWidget;

/** Makes widgets and data providers from their markup element names, the RF… or plain ones. */
public class RFObjectFactory
{
    /**
     * Returns null for an unknown name, and also when the email widget's constructor throws. A
     * null name throws NullPointerException from is on the very first test.
     */
    public static RFWidget createWidget(Activity activity, String name)
    {
        RFWidget widget = null;
        // Text widget and text label elements both become an RFTextWidget.
        if (is(name, RFConstants.RF_TEXT_WIDGET, RFConstants.VANILLA_TEXT_WIDGET) || is(name, RFConstants.RF_TEXT_LABEL, RFConstants.VANILLA_TEXT_LABEL))
            widget = new RFTextWidget(activity, false, name);
        else if (is(name, RFConstants.RF_TEXTINPUT_WIDGET, RFConstants.VANILLA_TEXTINPUT_WIDGET))
            widget = new RFTextInputWidget(activity, false, name);
        else if (is(name, RFConstants.RF_LAYOUT_WIDGET, RFConstants.VANILLA_LAYOUT_WIDGET))
            widget = new RFLayoutWidget(activity, false, name);
        else if (is(name, RFConstants.RF_VERTICAL_LAYOUT_WIDGET, RFConstants.VANILLA_VERTICAL_LAYOUT_WIDGET)) {
            widget = new RFLayoutWidget(activity, false, name);
            // This differs from the plain layout branch only in the LAYOUT_FLOW tag of VERTICAL
            // added right after construction; the next branch adds HORIZONTAL instead.
            widget.addTagValue(new TagValue(RFConstants.LAYOUT_FLOW, RFConstants.VERTICAL));
        }
        else if (is(name, RFConstants.RF_HORIZONTAL_LAYOUT_WIDGET, RFConstants.VANILLA_HORIZONTAL_LAYOUT_WIDGET)) {
            widget = new RFLayoutWidget(activity, false, name);
            widget.addTagValue(new TagValue(RFConstants.LAYOUT_FLOW, RFConstants.HORIZONTAL));
        }
        else if (is(name, RFConstants.RF_HTML_WIDGET, RFConstants.VANILLA_HTML_WIDGET))
            widget = new RFHtmlWidget(activity, false, name);
        else if (is(name, RFConstants.RF_IMAGE_WIDGET, RFConstants.VANILLA_IMAGE_WIDGET))
            widget = new RFImageWidget(activity, false, name);
        else if (is(name, RFConstants.RF_MOVIE_WIDGET, RFConstants.VANILLA_MOVIE_WIDGET))
            widget = new RFMovieWidget(activity, false, name);
        else if (is(name, RFConstants.RF_PDF_WIDGET, RFConstants.VANILLA_PDF_WIDGET))
            widget = new RFPDFWidget(activity, false, name);
        else if (is(name, RFConstants.RF_SELECTOR_WIDGET, RFConstants.VANILLA_SELECTOR_WIDGET))
            widget = new RFSelectorWidget(activity, false, name);
        else if (is(name, RFConstants.RF_MEDIA_PICKER_WIDGET, RFConstants.VANILLA_MEDIA_PICKER))
            widget = new RFMediaPickerWidget(activity, false, name);
        else if (is(name, RFConstants.RF_STORE_ITEM, RFConstants.VANILLA_STORE_ITEM))
            widget = new RFStoreItem(activity, false, name);
        else if (is(name, RFConstants.RF_TIMER_WIDGET, RFConstants.VANILLA_TIMER_WIDGET))
            widget = new RFTimerWidget(activity, false, name);
        else if (is(name, RFConstants.RF_USER_WIDGET, RFConstants.VANILLA_USER_WIDGET))
            widget = new RFUserWidget(activity, false, name);
        else if (is(name, RFConstants.RF_MAP_WIDGET, RFConstants.VANILLA_MAP_WIDGET))
            widget = new RFMapWidget(activity, false, name);
        else if (is(name, RFConstants.RF_EMAIL_WIDGET, RFConstants.VANILLA_EMAIL_WIDGET)) {
            // Only this constructor is guarded: an exception is logged under the tag
            // RFObjectFactory and widget stays null, so the caller sees the same result as for an
            // unknown name.
            try {
                widget = new RFEmailWidget(activity, false, name);
            }
            catch (Exception ex) {
                com.dalrilio.viz.util.Utility.LogException("RFObjectFactory", ex);
            }
        }
        return widget;
    }

    /**
     * Returns at the first matching pair, or null when no provider type matches; as in
     * createWidget, a null name throws.
     */
    public static RFDataProvider createDataProvider(Activity activity, String name)
    {
        if (is(name, RFConstants.JSON_DATA_PROVIDER, RFConstants.VANILLA_JSON_DATA_PROVIDER))
            return new RFJSONDataProvider(activity, name);
        if (is(name, RFConstants.REFERENCE_DATA_PROVIDER, RFConstants.VANILLA_REFERENCE_DATA_PROVIDER))
            return new RFReferenceDataProvider(activity, name);
        // Both the file and the XML provider names give an RFFileDataProvider.
        if (is(name, RFConstants.FILE_DATA_PROVIDER, RFConstants.VANILLA_FILE_DATA_PROVIDER)
                || is(name, RFConstants.XML_DATA_PROVIDER, RFConstants.VANILLA_XML_DATA_PROVIDER))
            return new RFFileDataProvider(activity, name);
        return null;
    }

    /**
     * True when name equals either constant, case-sensitively; name must not be null, while a null
     * constant just compares false.
     */
    protected static boolean is(String name, String rfName, String vanillaName)
    {
        return name.equals(rfName) || name.equals(vanillaName);
    }
}

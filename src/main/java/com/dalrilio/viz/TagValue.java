package com.dalrilio.viz;

import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFDataProviderException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.widgets.RFListDataWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One property of an object: a tag and its value. A value written in the markup may hold
 * shortcodes, "[id:name]", that read the property "name" of the widget "id", or the XPath "name"
 * in the data provider "id" ("app" is the application, "this" the object itself). Shortcodes nest,
 * "[a:[b:c]]", and may end in a formatting suffix, "[id:name->to_upper]". A value that comes to
 * "[null]" is null.
 */
public class TagValue
{
    public String mTag;
    public String mValue;
    /** The shortcode expression the value comes from, or null for a plain value. */
    public ValueExpression mValueExpr;

    /**
     * Anchored with "$", so a formatting suffix is recognized only at the very end of a shortcode.
     */
    private static final Pattern FORMATTING = Pattern.compile(RFConstants.FORMATTING_REGEX + "$");

    public TagValue(String tag, String value)
    {
        mTag = tag;
        mValue = value;
    }

    /** A tag from the markup: its value is kept as the expression it is evaluated from. */
    public static TagValue parse(String tag, String value)
    {
        TagValue tagValue = new TagValue(tag, value);
        // A null value gets no expression, so evaluateList leaves it null.
        if (value != null)
            tagValue.mValueExpr = new ValueExpression(value);
        return tagValue;
    }

    public static List<TagValue> copy(List<TagValue> tagValues)
    {
        List<TagValue> copies = new ArrayList<TagValue>();
        if (tagValues != null) {
            for (TagValue tagValue : tagValues) {
                TagValue copy = new TagValue(tagValue.mTag, tagValue.mValue);
                // The copies share the expression object, which holds only a final string.
                copy.mValueExpr = tagValue.mValueExpr;
                copies.add(copy);
            }
        }
        return copies;
    }

    public static TagValue find(String tag, List<TagValue> tagValues)
    {
        if (tagValues != null) {
            for (TagValue tagValue : tagValues) {
                // The first match wins when a tag appears more than once. Tags are compared
                // case-sensitively.
                if (tagValue.mTag.equals(tag))
                    return tagValue;
            }
        }
        return null;
    }

    /** Copies the list with every shortcode evaluated for the object in the scope given. */
    public static List<TagValue> evaluateList(RFObject object, List<TagValue> tagValues, RFSandbox sandbox) throws RFShortcodeException
    {
        // Evaluation works on copies, so the given list keeps its expressions and can be evaluated
        // again later against changed data.
        List<TagValue> evaluated = copy(tagValues);
        for (TagValue tagValue : evaluated) {
            if (tagValue.mValueExpr != null)
                tagValue.mValue = tagValue.mValueExpr.eval(object, sandbox);
        }
        return evaluated;
    }

    @Override
    public String toString()
    {
        return mTag + "=" + mValue;
    }

    /** A value with shortcodes, evaluated afresh each time it is read. */
    public static class ValueExpression
    {
        protected final String mExpression;

        public ValueExpression(String expression)
        {
            mExpression = expression;
        }

        public String eval(RFObject object, RFSandbox sandbox) throws RFShortcodeException
        {
            // A one-element array serves as the cursor shared by the recursive evalUntil calls.
            int[] pos = {0};
            String value = evalUntil(object, sandbox, pos, false);
            // Only a whole value equal to the null marker becomes null. For "x[a:b]" with a null
            // b, the result is "x" followed by the marker.
            return RFConstants.NULL_SHORTCODE.equals(value) ? null : value;
        }

        /** The ids of the objects that the shortcodes read, outermost last. */
        public List<String> getReferencedIds()
        {
            List<String> ids = new ArrayList<String>();
            // For "[a:[b:c]]" the list is a, b, in the order the ids appear in the text.
            Matcher matcher = Pattern.compile("\\[([^\\[\\]:]+):").matcher(mExpression);
            while (matcher.find())
                ids.add(matcher.group(1).trim());
            return ids;
        }

        private String evalUntil(RFObject object, RFSandbox sandbox, int[] pos, boolean fInShortcode) throws RFShortcodeException
        {
            StringBuilder sb = new StringBuilder();
            // Each '[' recurses and its result is resolved at once, so inner shortcodes are
            // evaluated first. In "[a:[b:c]]", c is read from b, and that value is the name read
            // from a.
            while (pos[0] < mExpression.length()) {
                char ch = mExpression.charAt(pos[0]++);
                if (ch == '[') {
                    String inner = evalUntil(object, sandbox, pos, true);
                    sb.append(resolve(object, sandbox, inner));
                }
                else if (ch == ']' && fInShortcode) {
                    return sb.toString();
                }
                else {
                    sb.append(ch);
                }
            }
            // Reaching the end while inside a shortcode means a '[' has no matching ']'.
            if (fInShortcode)
                throw new RFShortcodeException("unterminated shortcode in " + mExpression);
            return sb.toString();
        }

        private String resolve(RFObject object, RFSandbox sandbox, String shortcode) throws RFShortcodeException
        {
            // The first colon splits id from name, so the name may itself contain colons.
            int ichColon = shortcode.indexOf(':');
            if (ichColon < 0)
                return "[" + shortcode + "]";      // not a shortcode, e.g. "[null]"

            String format = null;
            Matcher matcher = FORMATTING.matcher(shortcode);
            if (matcher.find()) {
                format = matcher.group().substring(RFConstants.FORMATTING_PREFIX.length());
                shortcode = shortcode.substring(0, matcher.start());
            }
            String id = shortcode.substring(0, ichColon).trim();
            String name = shortcode.substring(ichColon + 1).trim();

            String value;
            if (id.equals(RFConstants.APP)) {
                value = object.getLoadView().getAppProperty(name);
            }
            else if (id.equals("this")) {
                value = object.getProperty(name);
            }
            else {
                // With no sandbox, only "app" and "this" resolve. A data provider wins over a
                // widget with the same id.
                RFDataProvider provider = sandbox == null ? null : sandbox.getDataProviderById(id);
                RFWidget widget = sandbox == null ? null : sandbox.findWidgetById(id);
                if (provider != null)
                    value = readDataProvider(object, provider, name);
                else if (widget != null)
                    value = widget.getProperty(name);
                else
                    throw new RFShortcodeException("shortcode [" + shortcode + "] names no widget or data provider");
            }
            // A null value becomes the null marker instead of being formatted; eval turns the
            // marker back into null.
            return value == null ? RFConstants.NULL_SHORTCODE : format(value, format);
        }

        /** Inside a list row fed by this provider the XPath is read relative to the row. */
        private String readDataProvider(RFObject object, RFDataProvider provider, String xpath) throws RFShortcodeException
        {
            try {
                if (object instanceof RFWidget) {
                    RFListDataWidget list = RFListDataWidget.getParentListData((RFWidget)object);
                    // The row-relative read applies only when the object sits in a list fed by
                    // this same provider and has a row index. Otherwise the XPath goes to
                    // getString.
                    if (list != null && provider.getId().equals(list.getRowDataId()) && RFListDataWidget.getListDataIndex((RFWidget)object) >= 0)
                        return provider.getStringValue(list.getRowDataPath(), xpath, RFListDataWidget.getListDataIndex((RFWidget)object));
                }
                return provider.getString(xpath);
            }
            catch (RFDataProviderException ex) {
                // Provider errors are rethrown as shortcode errors, keeping only the message.
                throw new RFShortcodeException(ex.getMessage());
            }
        }

        private String format(String value, String format) throws RFShortcodeException
        {
            if (format == null || format.length() == 0)
                return value;
            // Locale.US keeps case changes independent of the device locale, where for example a
            // Turkish locale changes how 'i' is upper-cased.
            if (format.equals(RFConstants.TO_UPPER))
                return value.toUpperCase(Locale.US);
            if (format.equals(RFConstants.TO_LOWER))
                return value.toLowerCase(Locale.US);
            if (format.equals(RFConstants.URLENCODE)) {
                try {
                    return URLEncoder.encode(value, "UTF-8");
                }
                catch (java.io.UnsupportedEncodingException ex) {
                    throw new RFShortcodeException(ex.getMessage());
                }
            }
            // An unrecognized suffix fails the whole evaluation rather than being ignored.
            throw new RFShortcodeException("unknown formatting " + format);
        }
    }
}

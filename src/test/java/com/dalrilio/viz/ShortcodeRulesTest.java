/*
 * Checks how TagValue.parse turns text with bracketed shortcodes into a value expression, and how
 * that expression evaluates against widgets held in one RFSandbox. Each test registers widgets
 * through widget() and then evaluates through eval(), with widget "a" as the current widget. The
 * tests cover lookups, nesting, missing values, format suffixes and malformed input. One test
 * links three widgets through notify children in a cycle and checks that a change reaches the
 * others and the run ends.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.Arrays;

import org.junit.Test;

/** The shortcode rules of TagValue: lookups by id, nesting, "[null]", formatting and the errors. */
public class ShortcodeRulesTest
{
    /**
     * JUnit 4 makes a new instance for each test method, so each test starts with an empty
     * sandbox.
     */
    private final RFSandbox sandbox = new RFSandbox();

    /**
     * Builds a "Text" widget with no context, gives it an id and one string property, and
     * registers it so shortcodes can find it by that id.
     */
    private RFWidget widget(String id, String name, String value)
    {
        RFWidget widget = new RFWidget(null, "Text");
        widget.setId(id);
        widget.setStringProperty(name, value);
        sandbox.addWidget(widget);
        return widget;
    }

    private String eval(String expression) throws RFShortcodeException
    {
        // Parses the expression as the value of property "text" and evaluates it with widget "a"
        // as the current widget, which is what "[this:...]" reads from.
        return TagValue.parse("text", expression).mValueExpr.eval(sandbox.findWidgetById("a"), sandbox);
    }

    @Test
    public void shortcodesReadWidgetsAndNest() throws Exception
    {
        widget("a", "text", "Hello world");
        widget("b", "key", "text");
        assertEquals("Say Hello world!", eval("Say [a:text]!"));
        // The inner shortcode is resolved first: [b:key] gives "text", so the outer one becomes
        // [a:text], which gives "Hello world".
        assertEquals("Hello world", eval("[a:[b:key]]"));
        assertEquals("Hello world", eval("[this:text]"));
        assertEquals("[plain] text", eval("[plain] text"));
        // Ids are listed in order of appearance, so the outer "a" comes before the inner "b"; the
        // unclosed "[x" adds no id.
        assertEquals(Arrays.asList("a", "b"), TagValue.parse("t", "[a:[b:key]] [x").mValueExpr.getReferencedIds());
    }

    @Test
    public void nullShortcodeAndMissingValuesAreNull() throws Exception
    {
        widget("a", "text", "x");
        assertNull(eval("[null]"));
        assertNull(eval("[a:missing]"));
        assertNull(eval("[a:missing->to_upper]"));
        // A lone shortcode with no value evaluates to null, but inside longer text the missing
        // value is written as "[null]".
        assertEquals("x [null]", eval("[a:text] [a:missing]"));
    }

    @Test
    public void formattingSuffixes() throws Exception
    {
        widget("a", "text", "Mixed Case & more");
        assertEquals("MIXED CASE & MORE", eval("[a:text->to_upper]"));
        assertEquals("mixed case & more", eval("[a:text->to_lower]"));
        // Encodes spaces as '+' and '&' as "%26"; the text outside the brackets, "q=", is kept as
        // it is.
        assertEquals("q=Mixed+Case+%26+more", eval("q=[a:text->urlencode]"));
        // An empty suffix after "->" leaves the value unchanged.
        assertEquals("Mixed Case & more", eval("[a:text->]"));
    }

    @Test
    public void widgetsThatReadEachOtherFollowWithoutLooping()
    {
        RFWidget a = widget("a", "text", "x");
        RFWidget b = widget("b", "text", null);
        RFWidget c = widget("c", "text", null);
        // The shortcodes form a cycle: b reads a, c reads b, and a reads c; the notify links below
        // follow the same cycle.
        b.addTagValue(TagValue.parse("text", "[a:text]!"));
        c.addTagValue(TagValue.parse("text", "[b:text]?"));
        a.addTagValue(TagValue.parse("text", "[c:text]"));
        for (RFWidget widget : new RFWidget[] { a, b, c })
            widget.mPageSandbox = sandbox;
        a.addNotifyChild(b);
        b.addNotifyChild(c);
        c.addNotifyChild(a);
        // Setting a to "y" gives b "y!" and then c "y!?"; the test finishes only if the update
        // does not keep going around the cycle.
        a.setProperty("text", "y");
        assertEquals("y!", b.getProperty("text"));
        assertEquals("y!?", c.getProperty("text"));
    }

    @Test
    public void unknownNamesMalformedShortcodesAndFormatsThrow()
    {
        widget("a", "text", "x");
        // The cases are an unknown id, an unclosed bracket, an unclosed outer bracket around a
        // nested shortcode, and an unknown format. Each one must throw RFShortcodeException.
        for (String bad : new String[] { "[nobody:text]", "[a:text", "x [a:[a:text]", "[a:text->reverse]" }) {
            try {
                eval(bad);
                fail(bad);
            }
            catch (RFShortcodeException expected) {
            }
        }
    }
}

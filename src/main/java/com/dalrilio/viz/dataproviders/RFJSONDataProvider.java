package com.dalrilio.viz.dataproviders;

import android.app.Activity;

import com.dalrilio.viz.util.JSONConvert;
import com.dalrilio.viz.xpath.XPath;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * An RFJSONDataProvider provides data using a JSON parser. A JSON parser parses
 * the JSON document into an internal XML document, using "item" as the tag
 * for array elements and wrapping the result in a <root> element.
 * This allows the current XPath engine to be used for XPath-based evaluation on the
 * JSON document.
 */
public class RFJSONDataProvider extends RFDataProvider
{
    /** Debug tag. */
    protected static final String TAG = "RFJSONDataProvider";
    
    /** The data. */
    protected long mXMLData = 0;
    
    /** 
     * Constructor.
     * 
     * @param activity the activity.
     * @param name the name of the data provider.
     */
    public RFJSONDataProvider (Activity activity, String name)
    {
        super (activity, name);
    }
    
    /**
     * Returns the handle of the parsed internal XML document.
     * @return The XML document handle, or 0 if there is none.
     */
    @Override
    public long getXMLData ()
    {
        return mXMLData;
    }
    
    /**
     * Parses the data.
     * @param data the data.
     * @return An internal XML document created using a JSON parser.
     */
    public long parseXMLData (String data)
    throws JSONException, ParserConfigurationException, IOException, SAXException
    {
       long xmlData = 0;
       // Null or empty input skips parsing entirely and returns 0, the same value used for "no
       // document".
       if (data != null && data.length () > 0) {
           String xmlString = null;
           try {
               // Object parsing is tried first; any failure falls through to array parsing, so
               // input that is neither throws JSONException from the array constructor.
               JSONObject jsonObj = new JSONObject (data);
               xmlString = JSONConvert.toString (jsonObj, null, "item");
           }
           catch (Exception ex) {
               // intentional ... could just be an array ...
               JSONArray jsonArray = new JSONArray (data);
               xmlString = JSONConvert.toString (jsonArray, null, "item");
           }
           
           // Capacity is the converted text plus room for the fixed XML declaration and root tags,
           // to avoid regrowth.
           StringBuffer sb = new StringBuffer (xmlString.length () + 100);
           sb.append ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
           sb.append ("<root>");
           sb.append (xmlString);
           sb.append ("</root>");
           
           String wellformedXML = sb.toString ();
           // Runs after wrapping, so the added declaration and tags pass through unchanged since
           // they hold only valid characters.
           wellformedXML = stripNonValidXMLCharacters (wellformedXML);
           
           // remove the * character in the names, which lie inside tags; a value's '<' and '>'
           // are escaped, so its * stays
           wellformedXML = wellformedXML.replaceAll ("\\*(?=[^<>]*>)", "");
           
           // The returned handle is owned by the caller; handleData stores it and later frees it
           // with disposeDocument.
           xmlData = XPath.parseDocument (wellformedXML);
       }
       return xmlData;
    }
    
    /* 
     * This method ensures that the output String has only valid XML unicode characters as specified 
     * by the XML 1.0 standard. This method 
     * will return an empty String if the input is null or empty.
     *
     * @param in The String whose non-valid characters we want to remove.
     * @return The in String, stripped of non-valid characters.
     */
    public static String stripNonValidXMLCharacters (String in)
    {
            StringBuffer out = new StringBuffer (); // Used to hold the output.
            int current; // Used to reference the current character.
    
            if (in == null || ("".equals (in))) return ""; // empty test.
            for (int i = 0; i < in.length (); i += Character.charCount (current)) {
                    current = in.codePointAt (i); // NOTE: No IndexOutOfBoundsException caught here; it should not happen.


                    // A surrogate pair is read as one character, so characters outside the BMP
                    // are kept; a lone surrogate half (0xD800-0xDFFF) is dropped.
                    if ((current == 0x9) ||
                            (current == 0xA) ||
                            (current == 0xD) ||
                            ((current >= 0x20) && (current <= 0xD7FF)) ||
                            ((current >= 0xE000) && (current <= 0xFFFD)) ||
                            ((current >= 0x10000) && (current <= 0x10FFFF)))
                            out.appendCodePoint (current);
            }
            return out.toString ();    
    }

    /**
     * Handles the data received from the server. The input data string
     * is parsed into an internal XML document using a JSON parser.
     * @param data the input data string.
     */
    @Override
    public void handleData (String data)
    throws Exception
    {
        // The previous document is freed before parsing, so if parsing throws, mXMLData stays 0
        // rather than pointing at a freed handle.
        if (mXMLData != 0) {
            XPath.disposeDocument (mXMLData);
            mXMLData = 0;
        }
        mXMLData = parseXMLData (data);
    }
    
    /**
     * The destructor for this object.
     */
    @Override
    protected void finalize ()
    {
        // Releases the native document when the provider is collected if handleData never replaced
        // it.
        if (mXMLData != 0) {
            XPath.disposeDocument (mXMLData);
            mXMLData = 0;
        }
    }
}

/*
 * Implements a text widget whose view is an RFTextView, configured through tag/value properties.
 * setPropertiesInternal applies text, line limit, font, color and justification to the view;
 * getPropertiesInternal reads them back into the same tags; any tag it does not handle is passed
 * on to the caller. Font strings of the form name:size resolve through a static name-to-Typeface
 * map shared by all instances, with unknown names falling back to Typeface.DEFAULT. Per-character
 * widths and their sum are cached by getTextSizes. Those cached widths drive the padding and
 * measurement logic that sizes the view around its text in device pixels.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.PaintUtilities;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class RFTextWidget extends RFWidget
{
    protected final String TAG = "RFTextWidget";
    /**
     * Built once by createTypefaceMap and shared by every instance; getTypeface reads it without a
     * null check, so one of the create calls must have run before any font is parsed.
     */
    protected static HashMap<String, Typeface> sTypefaceMap = null;
    /**
     * Maps font names to the location of a font file; built once, like sTypefaceMap, by its create
     * method.
     */
    protected static HashMap<String, String> sTypefaceDownloadMap = null;
    /**
     * Size, in density-independent pixels, used by parseFont when the font string carries no size
     * part.
     */
    protected static final float DEFAULT_FONT_SIZE = 20;

    
    protected String        mText;
    /**
     * -1 means no limit; only a value above zero caps the line counts used by the padding and
     * sizing methods.
     */
    protected int           mMaxLines       = -1;
    /**
     * Sum of mCharWidths. It is only refreshed by getTextSizes, so after setText alone it still
     * describes the previous text.
     */
    protected float         mTextWidth;
    /**
     * One advance width per character of mText, filled by Paint.getTextWidths; null until computed
     * or after init.
     */
    protected float[]       mCharWidths;
    /**
     * Kept in the name:size form that parseFont accepts and returned unchanged by
     * getPropertiesInternal, so a read-back round-trips the exact string that was set.
     */
    protected String        mFont = "interval-light.otf:20.0";
    protected String        mColor = "#FFFFFF";

  
    /**
     * Creates the widget without a view and registers white as the default color tag; the typeface
     * maps are built here so later font parsing finds them.
     */
    public RFTextWidget(Activity activity, String actualType)
    {
        super(activity, actualType);
        
        mDefaultTagValues.add(new TagValue("color", "#FFFFFF"));
        
        createTypefaceMap();
        createTypefaceDownloadMap();
    }

    /**
     * When fAssignTagValues is true the view is created at once, so the later property calls have
     * a TextView to work on.
     */
    public RFTextWidget(Activity activity, boolean fAssignTagValues, String actualType)
    {
        super(activity, fAssignTagValues, actualType);
        
        if (fAssignTagValues)
        {
            createView(activity) ;
        }
    }

    
    /**
     * Clears the text and its cached widths and resets the color; mFont and mMaxLines keep their
     * values.
     */
    @Override
    public void init()
    {
        mText = null;
        mCharWidths = null;
        mTextWidth = 0;
        
        mColor = "#FFFFFF";
    }
    

    /**
     * Builds the view, applies the current color and font, and ensures the static maps exist,
     * since this constructor path may not have created them.
     */
    public void createView(Context context)
    {
        mView = new RFTextView(this, context);
        
        ((RFTextView) mView).setHorizontallyScrolling(false);
        ((RFTextView) mView).setTextColor(Utility.getColorHexValue(mColor));
        createTypefaceMap();
        createTypefaceDownloadMap();

        // parseFont calls getTypeface, which reads sTypefaceMap, so the map is built first.
        parseFont((RFTextView) mView, mFont);
    }


	/**
	 * Lazily fills the static download map on first call; later calls return without work.
	 */
	protected static void createTypefaceDownloadMap()
    {
	    if (sTypefaceDownloadMap == null)
	    {
	        sTypefaceDownloadMap = new HashMap<String, String>();
	        
	        sTypefaceDownloadMap.put("ArialMT", "http://fonts.example/arial.ttf") ;
	        sTypefaceDownloadMap.put("Arial-BoldMT", "http://fonts.example/arialbd.ttf") ;
	        sTypefaceDownloadMap.put("Arial-BoldItalicMT", "http://fonts.example/arialbi.ttf") ;
	        sTypefaceDownloadMap.put("Arial-ItalicMT", "http://fonts.example/arialbi.ttf") ;
	        sTypefaceDownloadMap.put("ArialRoundedMTBold", "http://fonts.example/arialbd.ttf") ;
	        sTypefaceDownloadMap.put("ArialRoundedMTBold", "http://fonts.example/arialbd.ttf") ;
	        sTypefaceDownloadMap.put("Courier", "http://fonts.example/cour.ttf") ;
	        sTypefaceDownloadMap.put("Courier-BoldOblique", "http://fonts.example/courbd.ttf") ;
	        sTypefaceDownloadMap.put("Courier-Oblique", "http://fonts.example/cour.ttf") ;
	        sTypefaceDownloadMap.put("Courier-Bold", "http://fonts.example/courbi.ttf") ;
	        sTypefaceDownloadMap.put("CourierNewPS-BoldMT", "http://fonts.example/courbd.ttf") ;
	        sTypefaceDownloadMap.put("CourierNewPS-ItalicMT", "http://fonts.example/couri.ttf") ;
	        sTypefaceDownloadMap.put("CourierNewPS-BoldItalicMT", "http://fonts.example/courbi.ttf") ;
	        sTypefaceDownloadMap.put("CourierNewPSMT", "http://fonts.example/cour.ttf") ;
	        sTypefaceDownloadMap.put("Georgia", "http://fonts.example/georgia.ttf") ;
	        sTypefaceDownloadMap.put("Georgia-Bold", "http://fonts.example/georgiab.ttf") ;
	        sTypefaceDownloadMap.put("Georgia-BoldItalic", "http://fonts.example/georgiaz.ttf") ;
	        sTypefaceDownloadMap.put("Georgia-Italic", "http://fonts.example/georgiai.ttf") ;
	    }
    }


    /**
     * Lazily fills the static typeface map on first call; every entry maps to a platform typeface
     * rather than a loaded font file.
     */
    protected static void createTypefaceMap()
    {
	    if (sTypefaceMap == null)
	    {
	        sTypefaceMap = new HashMap<String, Typeface>();
	        
	        sTypefaceMap.put("AmericanTypewriter", Typeface.DEFAULT);
	        sTypefaceMap.put("AmericanTypewriter-Bold", Typeface.DEFAULT_BOLD);
	        sTypefaceMap.put("AppleGothic", Typeface.DEFAULT);
	        sTypefaceMap.put("DBLCDTempBlack", Typeface.DEFAULT);
	        sTypefaceMap.put("Droid-Monospace", Typeface.MONOSPACE);
	        sTypefaceMap.put("Droid-Sans", Typeface.SANS_SERIF);
	        sTypefaceMap.put("Droid-Serif", Typeface.SERIF);
	        sTypefaceMap.put("Georgia", Typeface.SERIF);
	        sTypefaceMap.put("Helvetica-BoldOblique", Typeface.DEFAULT_BOLD);
	        sTypefaceMap.put("Helvetica", Typeface.DEFAULT);
	        sTypefaceMap.put("Helvetica-Bold", Typeface.DEFAULT_BOLD);
	        sTypefaceMap.put("HelveticaNeue", Typeface.DEFAULT);
	        sTypefaceMap.put("HelveticaNeue-Bold", Typeface.DEFAULT_BOLD);
	        sTypefaceMap.put("HiraKakuProN-W6", Typeface.DEFAULT);
	        sTypefaceMap.put("interval-light.otf", Typeface.DEFAULT);
	        sTypefaceMap.put("interval-ultra-light.otf", Typeface.DEFAULT);
	        sTypefaceMap.put("interval.otf", Typeface.DEFAULT);
	        sTypefaceMap.put("MarkerFelt-Thin", Typeface.DEFAULT);
	        sTypefaceMap.put("STHeitiTC-Light", Typeface.DEFAULT);
	        sTypefaceMap.put("STHeitiTC-Medium", Typeface.DEFAULT);
	        sTypefaceMap.put("STHeitiSC-Medium", Typeface.DEFAULT);
	        sTypefaceMap.put("STHeitiSC-Light", Typeface.DEFAULT);
	        sTypefaceMap.put("STHeitiK-Medium", Typeface.DEFAULT);
	        sTypefaceMap.put("STHeitiK-Light", Typeface.DEFAULT);
	        sTypefaceMap.put("STHeitiJ-Medium", Typeface.DEFAULT);
	        sTypefaceMap.put("STHeitiJ-Light", Typeface.DEFAULT);
	        sTypefaceMap.put("TimesNewRomanPSMT", Typeface.DEFAULT);
	        sTypefaceMap.put("TimesNewRomanPS-BoldMT", Typeface.DEFAULT_BOLD);
	        sTypefaceMap.put("TimesNewRomanPS-BoldItalicMT", Typeface.DEFAULT_BOLD);
	        sTypefaceMap.put("TimesNewRomanPS-ItalicMT", Typeface.DEFAULT);
	        sTypefaceMap.put("TrebuchetMS-Italic", Typeface.DEFAULT);
	        sTypefaceMap.put("TrebuchetMS", Typeface.DEFAULT);
	        sTypefaceMap.put("Trebuchet-BoldItalic", Typeface.DEFAULT_BOLD);
	        sTypefaceMap.put("TrebuchetMS-Bold", Typeface.DEFAULT_BOLD);
	        sTypefaceMap.put("Verdana-Bold", Typeface.DEFAULT_BOLD);
	        sTypefaceMap.put("Verdana-BoldItalic", Typeface.DEFAULT_BOLD);
	        sTypefaceMap.put("Verdana", Typeface.DEFAULT);
	        // The only entry built with an explicit style: the default family with the italic
	        // style applied.
	        Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
	        sTypefaceMap.put("Verdana-Italic", tf);
	        sTypefaceMap.put("Zapfino", Typeface.DEFAULT);
	    }
    }
    

    /**
     * Looks the name up in the shared map; a null or unknown name yields Typeface.DEFAULT rather
     * than null.
     */
    public static Typeface getTypeface(String tfName)
    {
        Typeface tf = sTypefaceMap.get(tfName) ;
        if (tf == null)
        {
            tf = Typeface.DEFAULT ;
        }
        
        return tf ;
    }
    
    
	/**
	 * Applies a name:size string to the view; for example "Name:14" sets the typeface found for
	 * "Name" (or DEFAULT) and a size of 14 dip. Returns false for a string with no tokens or when
	 * any exception is raised during parsing or applying; a missing size uses DEFAULT_FONT_SIZE.
	 */
	public static boolean parseFont(TextView tv, String font)
	{
		try
		{
			// The font format is <fontname:size>
			final StringTokenizer tok = new StringTokenizer(font, ":");
			if (tok.hasMoreTokens())
			{
				String fontName = tok.nextToken();

				float fontSize = DEFAULT_FONT_SIZE;
				if (tok.hasMoreTokens())
				{
					String fontSizeString = tok.nextToken();
					fontSize = Utility.parseFloat(fontSizeString);
				}

				Typeface tf = getTypeface(fontName);
				tv.setTypeface(tf);
				// The size is interpreted as density-independent pixels, so it scales with screen
				// density.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize) ;
			}
			else
			{
                return false ;
			}
		}
		catch (Exception e)
		{
			return false;
		}

		return true ;
	}

	/**
	 * The superclass consumes its own tags first; this method handles the text-specific ones from
	 * what remains and returns the rest in their original order for the caller to process.
	 */
	@Override
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox)  throws RFShortcodeException
    {
	    List<TagValue> unprocessedTagValueList = super.setPropertiesInternal(tagValueList, sandbox);
	    
        boolean fFontChanged = false ;
        boolean fTextChanged = false ;
	    TextView textView = (TextView)mView;

        
	    ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>() ;
        for (int iProp = 0 ; iProp < unprocessedTagValueList.size() ; ++ iProp)
        {
            TagValue tagValue = unprocessedTagValueList.get(iProp) ;
            
            if (tagValue.mTag.equals("text"))
            {
                setText(tagValue.mValue) ;
                fTextChanged = true ;
            }
            else if (tagValue.mTag.equals("max-lines"))
            {
                try
                { 
                    // A value that is not an integer is ignored, leaving mMaxLines and the view as
                    // they were.
                    mMaxLines = Integer.parseInt(tagValue.mValue) ;
                    textView.setMaxLines(mMaxLines) ;
                    // setLines also fixes the view height to exactly that many lines, not just an
                    // upper bound.
                    textView.setLines(mMaxLines) ;
                    
                }
                catch (NumberFormatException e)
                {
                }
            }
            else if (tagValue.mTag.equals("font"))
            {
                if (tagValue.mValue != null)
                {
                    // The view is reparsed only when the string differs from the stored one; a
                    // failed parse still leaves mFont set to the new string.
                    if (mFont == null || !tagValue.mValue.equals(mFont))
                    {
                        mFont = tagValue.mValue ;
                        if (parseFont(textView, tagValue.mValue))
                        {
                        }
                    }
                    
                    // Set even when the font string is unchanged, so the character widths are
                    // still recomputed.
                    fFontChanged = true ;
                }
            }
            else if (tagValue.mTag.equals("color"))
            {
                mColor = tagValue.mValue ;
                textView.setTextColor(Utility.getColorHexValue(tagValue.mValue));
            }
            else if (tagValue.mTag.equals("justify") || tagValue.mTag.equals("justification"))
            {
                // Values other than left, right or center leave the gravity untouched.
                if (tagValue.mValue.equals("left"))
                {
                    textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL) ;
                }
                else if (tagValue.mValue.equals("right"))
                {
                    textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL) ;
                }
                else if (tagValue.mValue.equals("center"))
                {
                    textView.setGravity(Gravity.CENTER) ;
                }
            }
            else
            {
                unprocessedTagValues.add(tagValue) ;
            }
        }

        // Recompute the character widths when the text or the font has changed
        if ((fTextChanged || fFontChanged) && mText != null)
        {
            // Runs after the whole list so that text and font set in one call are measured
            // together, whichever came first.
            getTextSizes() ;
        }
        
        return unprocessedTagValues ;
	}
	
	
    /**
     * Fades the view through the superclass helper and also writes the alpha into the text color.
     * Example: alpha 0.5 gives pixelAlpha 127; a color of 0xFFFFFFFF is masked to 0x00FFFFFF and
     * becomes 0x7FFFFFFF.
     */
    @Override
    public int applyAlphaToView(float alpha)
    {
        int pixelAlpha = (int)(255 * alpha);
        
        if (mView != null)
        {
            TextView textView = (TextView) mView;
            RFWidget.applyAlphaToView(textView, alpha);
            
            // add alpha component
            int textColor = textView.getCurrentTextColor() & 0x00FFFFFF;
            textColor |= (pixelAlpha << 24);
            textView.setTextColor(textColor);
        }
        
        return pixelAlpha;
    }
	

    
    /**
     * Writes current values into the TagValue objects in place, so the caller's list carries the
     * results, and returns the tags it did not handle.
     */
    public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList)
    {
        List<TagValue> unprocessedTagValueList = super.getPropertiesInternal(tagValueList);
        
        ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>() ;
        TextView textView = (TextView)mView;
        
        for (int iProp = 0 ; iProp < unprocessedTagValueList.size() ; ++ iProp)
        {
            TagValue tagValue = unprocessedTagValueList.get(iProp) ;

            if (tagValue.mTag.equals("text"))
            {
                tagValue.mValue = getText() ;
            }
            else if (tagValue.mTag.equals("max-lines"))
            {
                // Reports -1 when no line limit has been set.
                tagValue.mValue = Integer.toString(mMaxLines) ;
            }
            else if (tagValue.mTag.equals("font"))
            {
                tagValue.mValue = mFont ;
            }
            else if (tagValue.mTag.equals("color"))
            {
                tagValue.mValue = mColor ;
            }
            else if (tagValue.mTag.equals("justify") || tagValue.mTag.equals("justification"))
            {
                // Only the horizontal bits are compared; any horizontal gravity other than LEFT or
                // RIGHT reports as center.
                int gravity = textView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK ;
                if (gravity == Gravity.LEFT)
                {
                    tagValue.mValue = "left" ;
                }
                else if (gravity == Gravity.RIGHT)
                {
                    tagValue.mValue = "right" ;
                }
                else
                {
                    tagValue.mValue = "center" ;
                }
            }
            else
            {
                unprocessedTagValues.add(tagValue) ;
            }
        }

        return unprocessedTagValues ;
    }
	


	@Override
    public String getFormValue()
    {
        return mText;
    }

	
    public String getText()
	{
		return mText ;
	}

    /**
     * Computes the widths lazily on first use; returns null while there is no text.
     */
    public float[] getCharWidths()
    {
        if (mCharWidths == null && mText != null)
        {
            getTextSizes() ;
        }
        return mCharWidths ;
    }
    
    /**
     * Requires mText to be non-null and mView to be a TextView; the widths depend on the view's
     * current Paint, so they must be recomputed after a font change. Example: widths 10 and 12 for
     * "ab" give mTextWidth 22.
     */
    public void getTextSizes()
    {
        mCharWidths = new float[mText.length()] ;
        TextView textView = (TextView)mView;
        Paint paint = textView.getPaint() ;
        paint.getTextWidths(mText, mCharWidths) ;
        
        mTextWidth =0;
        for (int ich = 0 ; ich < mCharWidths.length ; ++ ich)
        {
            mTextWidth += mCharWidths[ich] ;
        }
        
        return ;
    }
    
    public float getTextWidth()
    {
        return mTextWidth ;
    }
    

	/**
	 * Does not refresh mCharWidths or mTextWidth; setPropertiesInternal triggers that after a text
	 * tag.
	 */
	public void setText(String text)
	{
        mText = text ;
	}
	
	public int getMaxLines()
	{
		return mMaxLines ;
	}
	
	
    /**
     * Replaces the view's padding so the text's measured bounds sit inside viewSize according to
     * the gravity, keeping the configured padding on the anchored side.
     */
    public void setPaddingFromText(CGSize viewSize, String text)
    {
        TextView textView = (TextView) mView ;
        
        // Everything in this method deals with screen coordinates (not design coordinates)
        // so convert now
        viewSize.sizeToDevice();
        Paint paint = textView.getPaint() ;
        Rect rect = new Rect() ;
        paint.getTextBounds(text, 0, text.length(), rect) ;
        
        // Configured paddings from layoutInfo, converted to device pixels; they are the minimum
        // kept on the anchored side.
        int origLeftPadding = 0 + (int)CGSize.widthToDevice(layoutInfo.leftPadding) ;
        int origRightPadding = 0 + (int)CGSize.widthToDevice(layoutInfo.rightPadding) ;
        int origTopPadding = 0 + (int)CGSize.heightToDevice(layoutInfo.topPadding) ;
        int origBottomPadding = 0 + (int)CGSize.heightToDevice(layoutInfo.bottomPadding) ;
        
        int newLeftPadding =origLeftPadding ;
        int newRightPadding =origRightPadding ;
        int newTopPadding =origTopPadding ;
        int newBottomPadding =origBottomPadding ;
        
        int gravity = textView.getGravity();
        
        int textWidth = rect.width() ;
        int viewWidth = (int)CGSize.widthToDevice(viewSize.width);
        
        // If the text is wider than the room permitted for it, there is no horizontal adjustment in padding
        if (textWidth < viewWidth - origLeftPadding - origRightPadding)
        {
            // Deal with left
            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT)
            {
                // Left-aligned example: viewWidth 200, paddings 10 and 10, textWidth 100 gives
                // left 10 and right 200 - 100 - 10 = 90.
                newLeftPadding = origLeftPadding ;
                newRightPadding = viewWidth - textWidth - newLeftPadding;
            }
            else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
            {
                newRightPadding = origRightPadding ;
                newLeftPadding = viewWidth - textWidth - newRightPadding;
            }
            else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
            {
                // Centered example with the same numbers: totalPadding 180, left (180 - 100) / 2 +
                // 10 = 50, right 200 - 50 - 100 = 50.
                int totalPadding = viewWidth - origLeftPadding - origRightPadding ;
                newLeftPadding = ((totalPadding - textWidth) / 2) + origLeftPadding ;
                newRightPadding = viewWidth - newLeftPadding - textWidth ;
            }
        }
        
        // If the text fits in the view, use the height of a single line, else calculate the height of the
        // number of lines the text is broken into
        int textHeight ;
        // Fits against the full view width, not the padded width, to choose the single-line
        // height.
        if (textWidth <= viewWidth)
        {
            textHeight = (int)paint.getFontSpacing() + 1 ;
        }
        else
        {
            // TODO This may need to be more accurate but don't know how to figure out how this will be broken into lines
            
            // Count the number of lines of text that can fit in the available space
            int remainderWidth = viewWidth - newLeftPadding - newRightPadding ;
            
            // Breaks on space, tab and newline, using the cached character widths, which must
            // describe this same text.
            int lineCount = PaintUtilities.numLinesAndIndices(paint, text, remainderWidth, " \t\n", getCharWidths(), null, null, 10000) ;
            if (mMaxLines > 0 && lineCount > mMaxLines)
            {
                lineCount = mMaxLines ;
            }
            // Multi-line height uses the text's bounding-box height plus one per line, unlike the
            // font spacing used for a single line.
            textHeight = (rect.bottom - rect.top + 1) * lineCount ;
        }
        
        int viewHeight = (int)CGSize.heightToDevice(viewSize.height);
        
        // Deal with top
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP)
        {
            newTopPadding = origTopPadding ;
            newBottomPadding = viewHeight - textHeight - newTopPadding;
        }
        else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
        {
            newBottomPadding = origBottomPadding ;
            newTopPadding = viewHeight - textHeight - newBottomPadding;
        }
        else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)
        {
            // Vertical centering uses the same split as the horizontal case, with textHeight in
            // place of textWidth.
            int totalPadding = viewHeight - origTopPadding - origBottomPadding ;
            newTopPadding = ((totalPadding - textHeight) / 2) + origTopPadding ;
            newBottomPadding = viewHeight - newTopPadding - textHeight ;
        }
        mView.setPadding(newLeftPadding, newTopPadding, newRightPadding, newBottomPadding);
    }
    
	

    /**
     * Measures the view for the incoming size, then converts the measured pixels back to design
     * units.
     */
    @Override
    public CGSize getPreferredSizeForLayoutSize(CGSize incomingSize)
    {
        setSizeFromTextAndPadding(incomingSize, mText);
        return new CGSize(mView.getMeasuredWidth(), mView.getMeasuredHeight()).sizeFromDevice();
    }

    
    /**
     * Measures mView with exact specs built from the layout's explicit width and height when
     * defined, otherwise from the cached text width plus padding. Relies on mTextWidth being
     * current, which getTextSizes maintains.
     */
    public void setSizeFromTextAndPadding(CGSize viewSize, String text)
    {
        TextView textView = (TextView) mView ;
        
        // Everything in this method deals with screen coordinates (not design coordinates)
        // so convert now
        CGSize screenSize = viewSize.sizeToDevice();

        Paint paint = textView.getPaint() ;
        
        int leftPadding = (int)CGSize.widthToDevice(layoutInfo.leftPadding) ;
        int rightPadding = (int)CGSize.widthToDevice(layoutInfo.rightPadding) ;
        int topPadding =  (int)CGSize.heightToDevice(layoutInfo.topPadding) ;
        int bottomPadding = (int)CGSize.heightToDevice(layoutInfo.bottomPadding);
        
        int width ;
        int height ;
        
        if (layoutInfo.widthIsDefined())
        {
            // If the width is explicitly set, that dimension alone is used for width. Note that a measurement
            // spec is constructed with the MeasureSpec.EXACTLY flag below.
            width = (int)CGSize.widthToDevice(layoutInfo.getSizeSetting("width", viewSize.width, viewSize.width));
        }
        else
        {
            // Example: screen width 300, paddings 8 and 8, mTextWidth 120.4 gives width (int)136.4
            // + 1 = 137; text too wide for the room takes the full screen width.
            if (mTextWidth < screenSize.width - leftPadding - rightPadding)
            {
                width = (int)(leftPadding + mTextWidth + rightPadding) + 1 ;
            }
            else
            {
                width = (int)(screenSize.width) ;
            }
        }

        // If the text fits in one line, use the height of a single line, else calculate the height of the
        // number of lines following the preferences for the padding
        int textHeight ;
        // A single line gets the font spacing plus one pixel; otherwise each wrapped line gets
        // that same height, capped by mMaxLines when positive.
        if (mTextWidth <= width - leftPadding - rightPadding)
        {
            // This is (more than) big enough
            textHeight = ((int)paint.getFontSpacing() + 1) ;
        }
        else
        {
            int remainderWidth = width - leftPadding - rightPadding ;
            
            // TODO This may need to be more accurate but don't know how to figure out how this will be broken into lines
            int lineCount = PaintUtilities.numLinesAndIndices(paint, text, remainderWidth, " \t\n", getCharWidths(), null, null, 10000) ;
            if (mMaxLines > 0 && lineCount > mMaxLines)
            {
                lineCount = mMaxLines ;
            }
            textHeight = (int)(lineCount * (paint.getFontSpacing() + 1)) ;
        }
        
        // An explicit height overrides the text-derived height, so padding is not added to it.
        if (layoutInfo.heightIsDefined())
        {
            height = (int)CGSize.heightToDevice(layoutInfo.getSizeSetting("height", viewSize.height, viewSize.height)) ;
        }
        else
        {
            height = topPadding + textHeight + bottomPadding ;
        }
        
        // MeasureSpec.EXACTLY ORed with the pixel size forces the view to exactly these dimensions
        // during measure.
        int widthSpec = MeasureSpec.EXACTLY | width;
        int heightSpec = MeasureSpec.EXACTLY | height;
        mView.measure(widthSpec, heightSpec) ;
    }
    

}

/*
 * Hosts HTML in an RFHtmlView (a WebView) as a layout widget: tag/value properties pick a URL, raw
 * HTML, a stylesheet, font size, zoom, scrolling and link handling, and read back navigation
 * state. setPropertiesInternal and getPropertiesInternal take the list the superclass left
 * unprocessed and return what they did not handle. The WebViewClient made in createView turns page
 * events into named widget actions such as "load-finished" and "user-followed-link". Padding
 * worked out in setPaddingFromFrame is later used by getPreferredSizeForLayoutSize and
 * applyLayout.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFHtmlView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class RFHtmlWidget extends RFWidget
{
  protected final String TAG = "RFHtmlWidget";
  protected final String PDF_EXTENSION = ".pdf";
  /**
   * Prefix put in front of a URL ending in .pdf, so the document loads through a hosted viewer
   * page instead of directly.
   */
  protected final String PDF_VIEWER = "http://docs.google.com/gview?embedded=true&url=";
  protected  String mBasePath = null;
  /**
   * Checked before mfAutoFollowUserLinks in shouldOverrideUrlLoading, so while it is true links
   * always go to another app and never load in place.
   */
  protected boolean mfNavigateExternal = true;
  protected boolean mfAutoFollowUserLinks = true;
  protected String  mLastUserFollowedLink      = null;
  protected String  mHTMLContent;
  protected boolean mfAutoFormat=true;
  protected boolean mfCanGoForward=true;
  protected boolean mfCanGoBackward=true;
  protected boolean fAllowScroll = true;
  protected int mPaddingLeft=0, mPaddingTop=0, mPaddingRight=0, mPaddingBottom=0;
  protected static final float DEFAULT_FONT_SIZE = 16f;

  /**
   * When fAssignTagValues is false no view is built here, and createView must run before the
   * property and sizing methods, which cast and use mView.
   */
  public RFHtmlWidget (Activity activity,
    boolean fAssignTagValues, String widgetName)
  {
    super (activity, widgetName);

    if (fAssignTagValues)
      createView (activity);
  }

  // Subclasses overriding this method must provide an
  // equivalent anonymous WebViewClient handling most
  // of the possible callbacks.  For example,
  // onReceivedError()
  // shouldOverrideUrlLoading()
  // They can then add additional specializations as necessary
  public void createView (Context context)
  {
    mView = new RFHtmlView (this, context);
    RFHtmlView htmlView = (RFHtmlView) mView;
    htmlView.setBackgroundColor (Color.TRANSPARENT);
    htmlView.getSettings ().setJavaScriptEnabled (true);
    // Both settings follow mfAutoFormat as it stands at creation; a later "url" tag sets the wide
    // viewport again from the file type.
    htmlView.getSettings ().setUseWideViewPort (mfAutoFormat);
    htmlView.getSettings ().setLoadWithOverviewMode (mfAutoFormat);

  
    htmlView.setWebViewClient (new WebViewClient()
    {
      public void onReceivedError (WebView view, int errorCode,
        String description, String failingUrl)
      {
        Log.e (TAG, "WebView Error: " + description);
        executeMatchingActions ("error");
      }

      public void onPageFinished (WebView view, String url)
      {
        // The property is set before the actions run, so "load-finished" actions can read the new
        // URL.
        setProperty ("current-url", url);
        executeMatchingActions ("load-finished");
      }

      public void onPageStarted (WebView view, String url, Bitmap favicon)
      {
        executeMatchingActions ("load-started");
      }

      public boolean shouldOverrideUrlLoading (WebView view, String url)
      {
      	boolean overrideLoading = true;

        // Returning true here stops the WebView from loading about:blank, and
        // mLastUserFollowedLink keeps its previous value.
        if (url.equalsIgnoreCase ("about:blank"))
        {
          executeMatchingActions ("user-followed-link");
        }
        else
        {
          // Recorded before the actions run so they can read it back as "last-user-followed-link".
          mLastUserFollowedLink = url;
          executeMatchingActions ("user-followed-link");

          if (mfNavigateExternal)
          {
            Context c = view.getContext ();
            try
            {
              // The intent opens the URL in another app; the method still returns true, so the
              // WebView itself does not load it.
              c.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse (url)));
            }
            catch (ActivityNotFoundException exception)
            {
              Log.e (TAG, "No activity opens " + url);
            }
          }
          else if (mfAutoFollowUserLinks)
          	overrideLoading = false;
        }

        return overrideLoading;
      }
    });
  }

  public List <TagValue> setPropertiesInternal
   (List <TagValue> tagValueList, RFSandbox sandbox) throws RFShortcodeException
  {
    // The superclass handles its own tags first and hands back the rest; whatever this loop does
    // not recognize is returned in turn.
    List <TagValue> list = super.setPropertiesInternal (tagValueList, sandbox);
    boolean fContentLoad    = false;
    // Starts from the stored field, so an earlier "auto-format" setting still applies when this
    // call has no such tag.
    boolean fAutoFormat     = mfAutoFormat;
    WebView webView         = (WebView) mView;
    String newHtmlContent = null;
    String styleString    = null;
    ArrayList <TagValue> unprocessedTagValues = new ArrayList <TagValue> ();

    for (int iProp = 0; iProp < list.size (); iProp++)
    {
      TagValue tagValue = list.get (iProp);

      if (tagValue.mTag.equals ("allow-scroll"))
      {
        // Set for willScroll as well, so touch blocking and gesture inference agree.
        fAllowScroll = Utility.getBoolean (tagValue.mValue);
        if (! fAllowScroll)
        {
          webView.setOnTouchListener (new View.OnTouchListener () 
          { 
              public boolean onTouch (View v, MotionEvent event)
              {  
                // Consume every touch so the content cannot be scrolled.
                return true;
              }  
          }); 

          webView.setHorizontalScrollBarEnabled (false); 
          webView.setVerticalScrollBarEnabled (false);
       }
        else
        {
          // Touches go back to the widget's own listener.
          webView.setOnTouchListener (mOnTouchListener);
          webView.setHorizontalScrollBarEnabled (true);
          webView.setVerticalScrollBarEnabled (true);
        }
     }
      else if (tagValue.mTag.equals ("font"))
      {
        String fontSpec = tagValue.mValue;
        // For example "Avenir" or an empty spec gives the default 16 as the minimum font size.
        int minimumFontSize = parseFontSize (fontSpec);

        webView.getSettings().setMinimumFontSize (minimumFontSize);
      }
      else if (tagValue.mTag.equals ("html-content"))
      {
        // Content is only kept here and loaded after the loop, so "stylesheet" and "auto-format"
        // apply whatever order the tags come in.
        newHtmlContent = tagValue.mValue;
        fContentLoad = true;
      }
      else if (tagValue.mTag.equals ("auto-format"))
      {
        // Written to the field as well so the choice carries over to later calls.
        fAutoFormat = mfAutoFormat = Utility.getBoolean (tagValue.mValue);
      }
      else if (tagValue.mTag.equals ("stylesheet"))
      {
        styleString = tagValue.mValue;
      }
      else if (tagValue.mTag.equals("base-path"))
      {
        mBasePath = tagValue.mValue;
      }
      else if (tagValue.mTag.equals ("allow-user-zoom"))
      {
        boolean fEnabled = Utility.getBoolean (tagValue.mValue);

        // This needs to be verified for portability between devices
        webView.getSettings().setBuiltInZoomControls (fEnabled);
      }
      else if (tagValue.mTag.equals ("url"))
      {
        String url = tagValue.mValue;
        String currentURL = webView.getUrl ();

        // PDF files are shown through the online document viewer.
        if (url.endsWith (PDF_EXTENSION))
          url = PDF_VIEWER + url;

        if (! url.startsWith ("http"))
        {
          if (url.startsWith ("/"))
            url = url.substring (1);

          url = "file:///android_asset/" + url;
        }

        // getUrl is null before any page has loaded; setting the same URL again does not reload
        // it.
        if  (currentURL == null || ! currentURL.equals (url))
        {
          // Only these image endings get the wide viewport; every other URL turns it off.
          if (url.endsWith ("gif") ||
            url.endsWith ("jpeg") ||
            url.endsWith ("png"))
          {
            webView.getSettings ().setUseWideViewPort (true);
          }
          else
          {
            webView.getSettings ().setUseWideViewPort (false);
          }

          webView.getSettings ().setDomStorageEnabled (true);
          webView.loadUrl (url);
        }
      }
      else if (tagValue.mTag.equals ("open-links-externally"))
      {
        mfNavigateExternal = Utility.getBoolean (tagValue.mValue);
      }
      else if (tagValue.mTag.equals ("auto-follow-user-links"))
      {
        mfAutoFollowUserLinks = Utility.getBoolean (tagValue.mValue);
      }
      else
        unprocessedTagValues.add (tagValue);
    }

    // The template holds a </head>, which gives the stylesheet step below a place to insert its
    // style element.
    if (fAutoFormat)
    {
      // Wrap the content in a default page template.
      newHtmlContent = "<html " +
              "style=\"-webkit-text-size-adjust: none;\">" +
              "<head><meta name = \"viewport\" " +
              "content = \"width = 1, initial-scale = 1.0\">" +
              "<style>body{background-color:transparent; font-family:'HelveticaNeue'; margin: 0px; font-size: 15.0px; color: #FFFFFF;} " +
              "img,embed,object,iframe{max-width: 100%; height:auto; display:block; margin-bottom: 10px; }</style></head>" +
              "<body>" +
              newHtmlContent +
              "</body></html>";
    }

    if (styleString != null)
    {
       // Every </head> in the content gets the style element inserted before it.
       newHtmlContent = newHtmlContent.replace ("</head>",
         "<style type=\"text/css\">" + styleString + "</style></head>");
    }

    // Nothing is loaded unless this call carried an "html-content" tag and the resulting text is
    // non-empty.
    if (fContentLoad && (newHtmlContent != null) &&
      ! newHtmlContent.equalsIgnoreCase (""))
    {
      mHTMLContent = newHtmlContent;
      String wrappedContent;

      // If StringUtil reports the content already has the html/body header and trailer it is used
      // as is; otherwise it is wrapped in them.
      if (StringUtil.hasSoftHeaderAndTrailer ("<html><body>",
         "</body></html>", mHTMLContent))
         wrappedContent = mHTMLContent;
      else
         wrappedContent = "<html><body>" + mHTMLContent + "</body></html>";

      // mBasePath persists across calls, so relative links in later content resolve against the
      // last "base-path" given.
      if(mBasePath != null)
         webView.loadDataWithBaseURL (mBasePath, wrappedContent,
           "text/html", "utf-8", null);
      else
         webView.loadDataWithBaseURL (null, wrappedContent,
           "text/html", "utf-8", null);
    }

    return unprocessedTagValues;
  }

  public List <TagValue> getPropertiesInternal (List <TagValue> tagValueList)
  {
    WebView webView      = (WebView) mView;

    List <TagValue> propertiesInternal =
      super.getPropertiesInternal (tagValueList);

    ArrayList <TagValue> unprocessedTagValues = new ArrayList <TagValue> ();

    for (int iProp = 0; iProp < propertiesInternal.size (); iProp++)
    {
      TagValue tagValue = propertiesInternal.get (iProp);

      // Stays null until the first link other than about:blank is followed.
      if (tagValue.mTag.equals ("last-user-followed-link"))
        tagValue.mValue = mLastUserFollowedLink;
      else if (tagValue.mTag.equals ("can-go-forward"))
        tagValue.mValue = Utility.toYesNo (webView.canGoForward ());
      else if (tagValue.mTag.equals ("can-go-backward"))
        tagValue.mValue = Utility.toYesNo (webView.canGoBack ());
      else
        unprocessedTagValues.add (tagValue);
    }

    return unprocessedTagValues;
  }

 /**
  * Takes the text after the first colon: "Avenir:18" gives whatever Utility.parseFloat makes of
  * "18", and a value of 18.7 becomes 18 since the cast truncates.
  */
 public static int parseFontSize (String fontSpec)
  {
    float fontSize = DEFAULT_FONT_SIZE;

    try
    {
      //  convert a font spec of the form:
      // "Avenir:0.5em" or "Avenir:16px" or "Avenir:0.3in"
      // to 0.5em, or 16, etc.

      StringTokenizer tok = new StringTokenizer (fontSpec, ":");

      if (tok.hasMoreTokens ())
      {
        // Ignore attribute.
        tok.nextToken ();

        if (tok.hasMoreTokens ())
        {
          // Get value.

          String fontSizeString = tok.nextToken ();
          fontSize = Utility.parseFloat (fontSizeString);
        }
      }
    }
    catch (Exception exception)
    {
      // If anything wrong in the parsing, default back to
      // DEFAULT_FONT_SIZE.
    }

    return (int) fontSize;
  }

  // Override to support WebView, which needs "willScroll" to infer the gesture.
  public boolean willScroll (int deltaX, int deltaY)
  {
    RFHtmlView htmlView = (RFHtmlView) mView;

    // With scrolling turned off no gesture is reported as a scroll, matching the touch listener
    // that swallows all touches.
    if (! fAllowScroll)
      return false;

    return htmlView.willScroll (deltaX, deltaY);
  }
  
  protected void setPaddingFromFrame (CGRect frame, CGRect contentBounds)
  {		
    //  convert layout padding to native padding, which also handles scaling.
    CGSize ulPadding = new CGSize (layoutInfo.leftPadding, layoutInfo.topPadding);
    // Device-pixel padding is stored in the fields below because the measuring and layout code
    // work in device pixels.
    CGSize ulPaddingDevice = ulPadding.sizeToDevice();
    CGSize lrPadding = new CGSize (layoutInfo.rightPadding, layoutInfo.bottomPadding);
    CGSize lrPaddingDevice = lrPadding.sizeToDevice();
		
    //  set parallel instance vars
    mPaddingLeft = (int) ulPaddingDevice.width;
    mPaddingTop = (int) ulPaddingDevice.height;
    mPaddingRight = (int) lrPaddingDevice.width;
    mPaddingBottom = (int) lrPaddingDevice.height;
  }
  
  public CGSize getPreferredSizeForLayoutSize (CGSize requestedSize)
  {
    RFHtmlView webView = (RFHtmlView) mView;

    // Android layout system uses pixel sizes of views.  This means that our
    //package's scaling mechanism needs to be quieted for these calls, and we
    //get our arguments and return values in native pixel values.
    CGSize requestedScreenSize = requestedSize.sizeToDevice ();

    // For a 320x480 device request with 10 pixels on every side this gives 300x460.
    CGSize requestedScreenSizePadded = new CGSize
      (requestedScreenSize.width  - (mPaddingLeft  + mPaddingRight), 
       requestedScreenSize.height - (mPaddingTop   + mPaddingBottom));
    
    // Combining EXACTLY with the size builds a measure spec that tells the view to take exactly
    // that many pixels.
    int preferredWidthSpec = MeasureSpec.EXACTLY |
                             (int) requestedScreenSizePadded.width;

    int preferredHeightSpec = MeasureSpec.EXACTLY |
                              (int) requestedScreenSizePadded.height;

    // The pathological case where WebView reports zero contentHeight (nothing
    //yet loaded) must be accounted for.  In that case, we presume
    // (incorrectly) that it will acknowledge the requestedSize.
    int contentHeight = webView.getContentHeight ();

    // Once content has loaded the height follows it plus vertical padding: content 600 with
    // padding 10+10 gives EXACTLY 620, replacing the padded request.
    if (contentHeight != 0)
    {
      preferredHeightSpec = MeasureSpec.EXACTLY |
        mPaddingTop + mPaddingBottom + contentHeight;
    }

    mView.measure (preferredWidthSpec, preferredHeightSpec);
    Log.d (TAG, "getPreferredSizeForLayoutSize id " + getId () + "(" + mView.getMeasuredWidth () + ", " + mView.getMeasuredHeight () + ")");

    // this function expects its arg and return to be in viz coordinates, so the result needs to be translated
    CGSize deviceSize = new CGSize (mView.getMeasuredWidth (), mView.getMeasuredHeight ());

    // Measured sizes are in device pixels and are converted back to the widget's own coordinates
    // for the caller.
    return deviceSize.sizeFromDevice ();
  }
  
  public void setFrame (CGRect rect) {
    super.setFrame(rect);
  }
  
  public void applyLayout()
  {
    if ( (getView() != null) && fNeedsLayout && mVisible)
    {
      CGRect deviceFrame = mFrame.sizeToDevice();
      // Only the origin moves by the left and top padding; a device frame at (0,0) sized 300x400
      // with padding 10 and 5 is laid out at (10,5) to (310,405).
      deviceFrame.offset(mPaddingLeft, mPaddingTop);
      
      int right = (int) (deviceFrame.origin.x + deviceFrame.size.width);
      int bottom = (int) (deviceFrame.origin.y + deviceFrame.size.height);
      getView().layout((int)deviceFrame.origin.x, (int)deviceFrame.origin.y, right, bottom);
    }
  }

  public boolean handlesEvents ()
  {
    return true;
  }

  public boolean applyFunction (String functionName, RFPropertiesImpl parameters)
    throws RFActionException, RFShortcodeException, Exception
  {
  	boolean fExecuted = true;

    // The superclass gets the first chance at each function; only names it does not handle are
    // tried here, and any other name returns false.
    if (! super.applyFunction (functionName, parameters))
  	{
      WebView webView = (WebView) mView;

      if (functionName.equals ("go-forward"))
        webView.goForward ();
      else if (functionName.equals ("go-back"))
        webView.goBack ();
      else
         fExecuted = false;
    }

    return fExecuted;
  }
}

package com.dalrilio.viz.dataproviders;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.interfaces.RFOAuthCallback;
import com.dalrilio.viz.network.NetworkOperation;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.builder.api.DefaultApi20;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Parameter;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;
import org.scribe.utils.Preconditions;

/**
 * Drives an OAuth 1.0a or 2.0 authorization inside a full-screen WebView dialog, then fetches the
 * data URL with the obtained token and reports through the data provider's actions and optional
 * callbacks.
 */
public class RFOAuth
{
    protected final String TAG = "RFOAuth";

    private final String OAUTH_RESPONSE_TYPE = "response_type";
    private final String OAUTH_RESPONSE_TYPE_CODE = "code";
    private final String OAUTH_REDIRECT_URI = "redirect_uri";
    private final String OAUTH_CLIENT_ID = "client_id";
    /** Both names are sent with the 2.0 access token, so either server convention is satisfied. */
    private final String OAUTH_ACCESS_TOKEN = "access_token";
    private final String OAUTH_TOKEN = "oauth_token";
    private final String OAUTH_VERIFIER = "oauth_verifier";
    private final int OAUTH_OK = 200;
    /**
     * OAuth 2.0 has no request token, so null is passed wherever the library asks for one.
     */
    private final Token EMPTY_TOKEN = null;

    protected RFOAuthCallback mErrorCallback;
    protected RFOAuthCallback mSuccessCallback;
    protected Token mRequestToken = null;
    protected OAuthService mOAuthService = null;

    protected Activity mActivity;
    protected RFDataProvider mDataProvider;
    protected Dialog mDialog = null;
    protected WebView mWebView = null;

    public RFOAuth (RFDataProvider dataProvider)
    {
        super ();
        mActivity = dataProvider.getActivity ();
        mDataProvider = dataProvider;
    }

    public void setErrorCallback (RFOAuthCallback callback)
    {
        mErrorCallback = callback;
    }

    public void setSuccessCallback (RFOAuthCallback callback)
    {
        mSuccessCallback = callback;
    }

    public List<Parameter> getSubmitParameters (RFPropertiesImpl properties)
    {
        List<Parameter> submitList = new ArrayList<Parameter> ();
        Iterator<Map.Entry<String,RFPropertiesImpl.Property>> iter = properties.entrySet ().iterator ();
        while (iter.hasNext ()) {
            Map.Entry<String,RFPropertiesImpl.Property> entry = iter.next ();
            String tag = entry.getKey ();
            RFPropertiesImpl.Property value = entry.getValue ();
            // Only keys beginning "submit_value" are forwarded; the parameter name is the text
            // after the first dot, e.g. "submit_value.user" becomes "user". With no dot, indexOf
            // gives -1 and the whole key is used.
            if (tag.startsWith ("submit_value")) {
                int ichDot = tag.indexOf ('.');
                String key = tag.substring (ichDot+1);
                Parameter param = new Parameter (key, value.toString ());
                submitList.add (param);
            }
        }

        return submitList;
    }

    public void oAuthFromProperties (RFPropertiesImpl properties,
                                     String oauthType,
                                     String url,
                                     String method,
                                     Handler handler)
    {
        String accessTokenUrl = properties.getStringProperty ("oauth-access-token-url", null);
        String authorizeUrl = properties.getStringProperty ("oauth-authorize-url", null);
        String consumerKey = properties.getStringProperty ("oauth-consumer-key", null);
        String consumerSecret = properties.getStringProperty ("oauth-consumer-secret", null);
        String callbackUrl = properties.getStringProperty ("oauth-callback-url", null);
        String responseType = OAUTH_RESPONSE_TYPE_CODE;
        List<Parameter> submitParameters = getSubmitParameters (properties);

        // Only the exact string "OAUTH" selects 1.0a; every other type, including null-safe
        // misses, takes the 2.0 path.
        if (oauthType.equals ("OAUTH")) {
            // oauth 1.0a
            String requestTokenUrl = properties.getStringProperty ("oauth-request-token-url", null);
            oauth10a (requestTokenUrl, accessTokenUrl, authorizeUrl, url, responseType,
                             consumerKey, consumerSecret, callbackUrl, submitParameters);
        }
        else {
            oauth20 (accessTokenUrl, authorizeUrl, url, responseType,
                            consumerKey, consumerSecret, callbackUrl, submitParameters,
                            method.equalsIgnoreCase ("post"), handler);
        }
    }

    public void oauth20 (String accessTokenUrl,
    					 String authorizeUrl,
    					 String url,
    					 String responseType,
                         String consumerKey,
                         String consumerSecret,
                         String callbackUrl,
                         List<Parameter> submitParameters,
                         boolean fUsePost,
                         Handler handler)
    {
        ServiceBuilder serviceBuilder = new ServiceBuilder ();
        serviceBuilder.provider (new RFOAuthApi20 (accessTokenUrl, authorizeUrl, responseType));
        serviceBuilder.apiKey (consumerKey);
        serviceBuilder.apiSecret (consumerSecret);
        serviceBuilder.callback (callbackUrl);
        mOAuthService = serviceBuilder.build ();

        // The 2.0 authorization URL is built by RFOAuthApi20 from the config, so no token is
        // needed.
        String authorizationUrl = mOAuthService.getAuthorizationUrl (EMPTY_TOKEN);

        // create the WebViewDialog for authorization.
        createWebViewDialog (mActivity);
        OAuthWebViewClient20 webViewClient =
        new OAuthWebViewClient20 (callbackUrl, authorizeUrl, url, responseType, consumerKey, fUsePost, handler);
        webViewClient.setSubmitParameters (submitParameters);
        webViewClient.setErrorCallback (mErrorCallback);
        webViewClient.setSuccessCallback (mSuccessCallback);
        mWebView.setWebViewClient (webViewClient);
        mWebView.loadUrl (authorizationUrl);
        // Callbacks are handed to the web view client and then cleared, so each set applies to one
        // authorization only and must be set again before the next call.
        mErrorCallback = null;
        mSuccessCallback = null;
    }

    public void oauth10a (String requestTokenUrl,
                          String accessTokenUrl,
                          String authorizeUrl,
                          String url,
                          String responseType,
                          String consumerKey,
                          String consumerSecret,
                          String callbackUrl,
                          List<Parameter> submitParameters)
    {
        ServiceBuilder serviceBuilder = new ServiceBuilder ();
        serviceBuilder.provider (new RFOAuthApi10 (requestTokenUrl, accessTokenUrl, authorizeUrl));
        serviceBuilder.apiKey (consumerKey);
        serviceBuilder.apiSecret (consumerSecret);
        serviceBuilder.callback (callbackUrl);
        mOAuthService = serviceBuilder.build ();

        final RFOAuthCallback errorCallback = mErrorCallback;
        final RFOAuthCallback successCallback = mSuccessCallback;
        // The request token is a network call, which the UI thread may not make, so it is fetched
        // on a thread of its own and the dialog is then made on the UI thread. Any failure here,
        // including a dialog error, is reported through the "failed" and "load-finished" actions
        // instead of the callbacks.
        new Thread (new Runnable () {
            public void run () {
                try {
                    final Token requestToken = mOAuthService.getRequestToken ();
                    final String authorizationUrl = mOAuthService.getAuthorizationUrl (requestToken);

                    mActivity.runOnUiThread (new Runnable () {
                        public void run () {
                            try {
                                // create the WebViewDialog for authorization.
                                createWebViewDialog (mActivity);
                                OAuthWebViewClient10a webViewClient =
                                new OAuthWebViewClient10a (callbackUrl, authorizeUrl, url, requestToken);
                                webViewClient.setSubmitParameters (submitParameters);
                                webViewClient.setErrorCallback (errorCallback);
                                webViewClient.setSuccessCallback (successCallback);
                                mWebView.setWebViewClient (webViewClient);
                                mWebView.loadUrl (authorizationUrl);
                                Log.d (TAG, "Authorization URL = " + authorizationUrl);
                            }
                            catch (Exception ex) {
                                mDataProvider.executeMatchingActionsWithReferenceProviders ("failed");
                                mDataProvider.executeMatchingActionsWithReferenceProviders ("load-finished");
                            }
                        }
                    });
                }
                catch (Exception ex) {
                    mDataProvider.executeMatchingActionsWithReferenceProviders ("failed");
                    mDataProvider.executeMatchingActionsWithReferenceProviders ("load-finished");
                }
            }
        }).start ();
        mErrorCallback = null;
        mSuccessCallback = null;
    }

    public void createWebViewDialog (Activity activity)
    {
        // create the dialog
        mDialog = new Dialog (activity);
        // Cancelable lets the user back out with no failure action fired.
        mDialog.setCancelable (true);
        mDialog.setTitle ("Authorize");

        // create the WebView
        mWebView = new WebView (activity);
        WebSettings webSettings = mWebView.getSettings ();
        webSettings.setJavaScriptEnabled (true);

        // give the WebView focus
        mWebView.setOnTouchListener (new View.OnTouchListener ()
        {
            @Override
            public boolean onTouch (View v, MotionEvent event)
            {
                switch (event.getAction ()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus ()) {
                            v.requestFocus ();
                        }
                        break;
                }
                // Returning false leaves the touch for the WebView to handle normally.
                return false;
            }
        });

        // add the webview to the dialog
        ViewGroup.LayoutParams webViewLayoutParams = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mDialog.addContentView (mWebView, webViewLayoutParams);

        // change the screen size of the dialog to be full size.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams ();
        // Starts from the dialog's current window attributes so only the fields below change.
        lp.copyFrom (mDialog.getWindow ().getAttributes ());
        // The dialog fills the screen.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.verticalMargin = 50;
        lp.horizontalMargin = 40;
        // Resizes the dialog when the keyboard appears so login fields stay visible.
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        mDialog.getWindow ().setAttributes (lp);

        // show the dialog
        mDialog.show ();
    }

    /**
     * Receives the result of a network operation: what == 0 carries the open HttpURLConnection,
     * any other value an Exception.
     */
    protected class TestHandler extends Handler
    {
        protected final String TAG = "TestHandler";
        protected OAuthWebViewClient mWebViewClient;

        public TestHandler (OAuthWebViewClient webViewClient)
        {
            mWebViewClient = webViewClient;
        }

        @Override
        public void handleMessage (Message msg)
        {
            // what == 0 carries the open connection, anything else an exception
            if (msg.what == 0) {
                HttpURLConnection urlConnection = (HttpURLConnection) msg.obj;
                try {
                    // Only the success path reports to the client; read failures and network
                    // exceptions are logged and no failure action fires.
                    InputStream is = new BufferedInputStream (urlConnection.getInputStream ());
                    String result = FileUtility.readToString (is);
                    mWebViewClient.onSuccess (result);
                    Log.d (TAG, "result = " + result);
                }
                catch (Exception ex) {
                    Utility.LogException (TAG, ex);
                }
            }
            else {
                Exception ex = (Exception) msg.obj;
                Utility.LogException (TAG, ex);
            }
        }
    }

    public class DismissDialog implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick (DialogInterface dialog, int which)
        {
            dialog.dismiss ();
        }
    }

    /**
     * Base web view client holding the submit parameters and callbacks, and turning success or
     * failure into data provider actions.
     */
    public class OAuthWebViewClient extends WebViewClient
    {
        protected final String TAG = "OAuthWebViewClient";
        protected String mCallbackUrl;
        protected String mProtectedResourceUrl;
        protected String mDataLocationUrl;
        /**
         * Set once any navigation starts, so onPageFinished can tell whether a protected resource
         * page was reached without passing through a redirect.
         */
        protected boolean mfRedirected;
        protected List<Parameter> mSubmitParameterList = new ArrayList<Parameter> ();
        protected RFOAuthCallback mSuccessCallback = null;
        protected RFOAuthCallback mErrorCallback = null;

        public OAuthWebViewClient (String callbackUrl, 
        						   String protectedResourceUrl,
                                   String dataLocationUrl)
        {
            super ();
            mCallbackUrl = callbackUrl;
            mProtectedResourceUrl = protectedResourceUrl;
            mDataLocationUrl = dataLocationUrl;
            mfRedirected = false;
        }

        public void setSuccessCallback (RFOAuthCallback callback)
        {
            mSuccessCallback = callback;
        }

        public void onError (String msg)
        {
            mDataProvider.executeMatchingActionsWithReferenceProviders ("failed");
            mDataProvider.executeMatchingActionsWithReferenceProviders ("load-finished");
            if (mErrorCallback != null) {
                mErrorCallback.run (msg);
            }
        }

        public void onSuccess (String result)
        {
            // The callback hands the body to the data provider first, so the "success" actions
            // see the data.
            if (mSuccessCallback != null) {
                mSuccessCallback.run (result);
            }
            mDataProvider.executeMatchingActionsWithReferenceProviders ("success");
            // Unlike onError, "load-finished" here runs only matching actions, not those with
            // reference providers.
            mDataProvider.executeMatchingActions ("load-finished");
        }

        public void setErrorCallback (RFOAuthCallback callback)
        {
            mErrorCallback = callback;
        }

        public void setSubmitParameters (List<Parameter> parameterList)
        {
            mSubmitParameterList = parameterList;
        }

        public void addSubmitParameter (String key, String value)
        {
            Parameter parameter = new Parameter (key, value);
            mSubmitParameterList.add (parameter);
        }

        public List<Parameter> getSubmitParameters ()
        {
            return mSubmitParameterList;
        }

        public void addSubmitParametersURL (NetworkOperation op)
        {
            // The list may be replaced with null through setSubmitParameters, hence the checks.
            if (mSubmitParameterList != null) {
	            Iterator<Parameter> iterParam = mSubmitParameterList.iterator ();
	            while (iterParam.hasNext ()) {
	                Parameter param = iterParam.next ();
	                op.addQueryParameter (param.getKey (), param.getValue ());
	            }
            }
        }

        public void addSubmitParametersPost (NetworkOperation op)
        {
            if (mSubmitParameterList != null) {
	            Iterator<Parameter> iterParam = mSubmitParameterList.iterator ();
	            while (iterParam.hasNext ()) {
	                Parameter param = iterParam.next ();
	                op.addPostValue (param.getKey (), param.getValue ());
	            }
            }
        }

        public void addSubmitParametersBody (OAuthRequest request)
        {
            if (mSubmitParameterList != null) {
	            Iterator<Parameter> iterParam = mSubmitParameterList.iterator ();
	            while (iterParam.hasNext ()) {
	                Parameter param = iterParam.next ();
	                request.addBodyParameter (param.getKey (), param.getValue ());
	            }
            }
        }

        public void addSubmitParametersURL (OAuthRequest request)
        {
            if (mSubmitParameterList != null) {
	            Iterator<Parameter> iterParam = mSubmitParameterList.iterator ();
	            while (iterParam.hasNext ()) {
	                Parameter param = iterParam.next ();
	                request.addQuerystringParameter (param.getKey (), param.getValue ());
	            }
            }
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description,
                                     String failingUrl)
        {
            Log.e (TAG, "WebView Error: " + description);
        }

        @Override
        public void onPageFinished (WebView view, String url)
        {
            if (!mfRedirected && url.startsWith (mProtectedResourceUrl)) {
                String msg = "how did we navigate to the protected resource URL without a redirection? URL = "
                             + mProtectedResourceUrl;
                Log.e (TAG, msg);
            }
            Log.d (TAG, "WebView PageFinished: " + url);
        }

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon)
        {
            Log.d (TAG, "WebView PageStarted: " + url);
        }
    }

    /**
     * The OAuthWebViewClient10a class handles the navigation during the OAuth 
     * authorize.  By subclassing WebViewClient, we get the opportunity to process
     * the authorization information passed back to us by the OAuth service
     * (i.e. the access token/secret). During this phase, we can replace the activity 
     * that displays the web page with our own UI if we wish. In this example, we 
     * stay in same web content window.   
     */ 
    public class OAuthWebViewClient10a extends OAuthWebViewClient
    {
        /** the log tag. */ 
        protected final String TAG = "OAuthWebViewClient10a";
        
        /** the OAuth request token. */ 
        protected Token mRequestToken;
        
        /**
         * Constructor.
         * @param callbackUrl the invented callback used by the web view to detect the end of the
         * authorization process. 
         * @param protectedResourceUrl the protected resource to access once authorization has completed.
         * @param dataLocationUrl the protected resource to access once authorization has completed.
         * @param requestToken the OAuth request key/secret.
         */
        public OAuthWebViewClient10a (String callbackUrl,
                                      String protectedResourceUrl,  
                                      String dataLocationUrl,
                                      Token requestToken)
        {
            super (callbackUrl, protectedResourceUrl, dataLocationUrl);
            mRequestToken = requestToken;
        }
        
        /**
         * OVERRIDDEN: Invoked when the web page is loading. During this phase, we check to see 
         * if we have been redirected to the dummy local callback. url that we invented. 
         * If we have been redirected, then we know the authorization step has completed.
         * In this case, we find the access token and use it by invoking the access protected URL.
         * In a production environment, as an alternative to invoking the access protected URL,
         * the access token/secret would associated with the user, and stored locally for
         * protected resource accesses later on.     
         */ 
        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon)
        {
            // Set on every page start, not only on the callback URL.
            mfRedirected = true;
            // Detecting the callback here stops the flow before the page content matters;
            // non-callback pages load normally.
            if (url.startsWith (mCallbackUrl)) {
                // remove the OAuth web view dialog
                mDialog.dismiss ();
                // The WebView calls back on the UI thread, which may not use the network, so the
                // token exchange and the data request run on a thread of their own.
                new Thread (new Runnable () {
                    public void run () {
                        try {
                            Verifier v = null;

                            // get the verifier from the callback URL.
                            String verifier = Uri.parse (url).getQueryParameter (OAUTH_VERIFIER);
                            // Without an oauth_verifier the dialog is already dismissed and neither
                            // success nor failure is reported.
                            if (verifier != null) {
                                v = new Verifier (verifier);
                                Log.d (TAG, "Trading the Request Token for an Access Token...");
                                Token accessToken = mOAuthService.getAccessToken (mRequestToken, v);
                                Log.d (TAG, "Got the Access Token!");

                                OAuthRequest request = new OAuthRequest (Verb.POST, mDataLocationUrl);
                                request.addBodyParameter (OAUTH_VERIFIER, verifier);

                                // add the submit parameters.
                                addSubmitParametersBody (request);

                                // sign the request.
                                mOAuthService.signRequest (accessToken, request);
                                Response response = request.send ();

                                Log.d (TAG, "Got it! Lets see what we found...");
                                Log.d (TAG, "code = " + response.getCode ());
                                String body = response.getBody ();
                                Log.d (TAG, "body = " + body);
                                onSuccess (body);
                            }
                        }
                        catch (OAuthException oaex) {
                            onError (oaex.getMessage ());
                            Utility.LogException (TAG, oaex);
                        }
                    }
                }).start ();
            }
        }
    }
   
    /**
     * The OAuthWebViewClient20 class handles the navigation during the OAuth 
     * authorize.  By subclassing WebViewClient, we get the opportunity to process
     * the authorization information passed back to us by the OAuth service
     * (i.e. the code). During this phase, we can replace the activity that displays
     * the web page with our own UI if we wish. In this example, we stay in same web 
     * content window.   
     */ 
    public class OAuthWebViewClient20 extends OAuthWebViewClient
    {
        /** the log tag. */ 
        protected final String TAG = "OAuthWebViewClient20";
        
        /** the response type we are expecting. */ 
        protected String mResponseType; 
        
        /** the consumer key. */ 
        protected String mConsumerKey;
        
        /** true to use post. */ 
        protected boolean mfUsePost;
        
        /** the handler to receive notification upon success or failure. */ 
        protected Handler mHandler;
        
        /**
         * Constructor.
         * @param callbackUrl the invented callback used by the web view to detect the end of the
         * authorization process. 
         * @param protectedResourceUrl the protected resource to access once authorization has completed.
         * @param dataLocationUrl the protected resource to access once authorization has completed.
         * @param responseType the response type we are expecting. 
         * @param consumerKey the consumer key.
         */
        public OAuthWebViewClient20 (String callbackUrl,
                                     String protectedResourceUrl,
                                     String dataLocationUrl,  
                                     String responseType,
                                     String consumerKey,
                                     boolean fUsePost,
                                     Handler handler)
        {
            super (callbackUrl, protectedResourceUrl, dataLocationUrl);
            mResponseType = responseType;
            mConsumerKey = consumerKey;
            mfUsePost = fUsePost;
            mHandler = handler;
        }
        
        /**
         * OVERRIDDEN: Invoked when the web page is loading. During this phase, we check to see 
         * if we have been redirected to the dummy local callback. url that we invented. 
         * If we have been redirected, then we know the authorization step has completed.
         * In this case, we find the authorization code and use it by invoking the access
         * protected URL. 
         * In a production environment, as an alternative to invoking the access protected URL,
         * the token/secret would associated with the user, and stored locally for
         * protected resource accesses later on.     
         */ 
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url)
        {
            // Returning true for the callback URL keeps the WebView from loading the invented
            // callback address.
            boolean fReply = true;
            mfRedirected = true;
            if (url.startsWith (mCallbackUrl)) {
                // remove the OAuth web view dialog
                mDialog.dismiss ();
                // The WebView calls back on the UI thread, which may not use the network, so the
                // token exchange and the data request run on a thread of their own.
                new Thread (new Runnable () {
                    public void run () {
                        try {
                            Verifier v = null;

                            // get the response code.
                            String code = Uri.parse (url).getQueryParameter (OAUTH_RESPONSE_TYPE_CODE);
                            // A callback without "code", such as an error redirect, dismisses the dialog
                            // with no failure reported.
                            if (code != null) {
                                v = new Verifier (code);
                                Log.d (TAG, "Trading the Request Token for an Access Token...");
                                Token accessToken = mOAuthService.getAccessToken (EMPTY_TOKEN, v);
                                Log.d (TAG, "Got the Access Token!");

                                OAuthRequest request = null;
                                if (mfUsePost) {
                                    request = new OAuthRequest (Verb.POST, mDataLocationUrl);
                                    request.addBodyParameter (OAUTH_ACCESS_TOKEN, accessToken.getToken ());
                                    request.addBodyParameter (OAUTH_TOKEN, accessToken.getToken ());
                                }
                                else {
                                    request = new OAuthRequest (Verb.GET, mDataLocationUrl);
                                    request.addQuerystringParameter (OAUTH_ACCESS_TOKEN, accessToken.getToken ());
                                    request.addQuerystringParameter (OAUTH_TOKEN, accessToken.getToken ());
                                }

                                // add the submit parameters.
                                addSubmitParametersURL (request);

                                // get the response.
                                Response response = request.send ();
                                Log.d (TAG, "code = " + response.getCode ());
                                Log.d (TAG, "body = " + response.getBody ());
                                onSuccess (response.getBody ());
                            }
                        }
                        catch (OAuthException oaex) {
                            onError (oaex.getMessage ());
                            Utility.LogException (TAG, oaex);
                        }
                    }
                }).start ();
            }
            else {
                // Other URLs fall back to the default behaviour so normal login navigation
                // continues in the WebView.
                fReply = super.shouldOverrideUrlLoading (view, url);
            }
            return fReply;
        }
    }

    /**
     * The RFOAuthApi10 class extends the DefaultApi10a class in the OAuth library.
     * It is used to initialize the access, request, and authorization URLs.
     */
    public class RFOAuthApi10 extends DefaultApi10a
    {
        /** the request token endpoint URL. */
        protected String mRequestTokenEndpoint;

        /** the access token endpoint URL. */
        protected String mAccessTokenEndpoint;

        /** the authorization URL. */
        protected String mAuthorizationUrl;

        /**
         * Constructor.
         * @param requestTokenEndpoint the initial unauthorized request token endpoint URL.
         * @param accessTokenEndpoint the endpoint to exchange for access token.
         * @param authorizationUrl the authorization URL to use as part of the authorization flow.
         */
        public RFOAuthApi10 (final String requestTokenEndpoint, final String accessTokenEndpoint,
                             final String authorizationUrl)
        {
            super ();
            mRequestTokenEndpoint = requestTokenEndpoint;
            mAccessTokenEndpoint = accessTokenEndpoint;
            mAuthorizationUrl = authorizationUrl;
        }

        /** Returns the access token endpoint URL. */
        @Override
        public String getAccessTokenEndpoint ()
        {
            return mAccessTokenEndpoint;
        }

        /** Returns the request token endpoint URL. */
        @Override
        public String getRequestTokenEndpoint ()
        {
            return mRequestTokenEndpoint;
        }

        /** Returns the authorization URL used as part of the authorization flow. */
        @Override
        public String getAuthorizationUrl (Token requestToken)
        {
            // The request token is appended under "oauth_token"; authorizationUrl must not already
            // contain a query string.
            return mAuthorizationUrl + "?" + OAUTH_TOKEN + "=" + requestToken.getToken ();
        }
    }
    
    /**
     * The RFOAuthApi20 class extends the DefaultApi20 class in the OAuth library.
     * It is used to initialize the access and authorization URLs.
     */
    public class RFOAuthApi20 extends DefaultApi20
    {
        /** the access token endpoint URL. */
        protected String mAccessTokenEndpoint;

        /** the authorization URL. */
        protected String mAuthorizationUrl;

        /** the response type. */
        protected String mResponseType; 

        /**
         * Constructor.
         * @param accessTokenEndpoint the access token endpoint to exchange for access token on.
         * @param authorizationUrl the authorization URL to use as part of the authorization flow.
         * @param responseType the response type expected.
         */
        public RFOAuthApi20 (final String accessTokenEndpoint, final String authorizationUrl, final String responseType)
        {
            super ();
            mAccessTokenEndpoint = accessTokenEndpoint;
            mAuthorizationUrl = authorizationUrl;
            mResponseType = responseType;
            
            // add the grant type query parameter
            addQueryParameter ("grant_type", "authorization_code");
           
        }

        /** Returns the access token endpoint URL. */
        @Override
        public String getAccessTokenEndpoint ()
        {
            return mAccessTokenEndpoint;
        }

        /** Returns the authorization URL used as part of the authorization flow. */
        @Override
        public String getAuthorizationUrl (OAuthConfig config)
        {
            // Rejects an out-of-band callback, because the flow relies on catching a redirect to
            // the callback URL.
            Preconditions.checkValidUrl (
                    config.getCallback (),
                    "Must provide a valid url as callback. OOB not supported"
                    );

            // Parameters are joined with "&", so mAuthorizationUrl must already contain a "?"
            // query part.
            String myAuthorizationURL = mAuthorizationUrl + 
            							  "&" + 
                                          OAUTH_CLIENT_ID + "=" + 
                                          config.getApiKey () + 
                                          "&" + 
                                          OAUTH_REDIRECT_URI + "=" + 
                                          OAuthEncoder.encode(config.getCallback ()) + 
                                          "&" + 
                                          OAUTH_RESPONSE_TYPE + "=" + 
                                          mResponseType;
            
            if (config.hasScope()) {
                // The scope is appended without encoding, so it must already be URL-safe.
                myAuthorizationURL += "&scope=" + config.getScope();
            }
            
            return myAuthorizationURL;
        }

        @Override
        public Verb getAccessTokenVerb ()
        {
            return Verb.POST;
        }
    }
}

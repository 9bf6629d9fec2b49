/*
 * Replaces org.scribe.builder.api.DefaultApi20 of scribe 1.3.7 (Maven Central), which lacks
 * addQueryParameter(String, String) that the app calls. Project classes come before the scribe jar
 * on the classpath, so this class is the one loaded; it keeps the 1.3.7 members with the same
 * behaviour and adds addQueryParameter: the added parameters are sent with the access-token
 * request, by handing scribe's OAuth20ServiceImpl a view of this API whose access-token endpoint
 * carries them in its query string.
 */
package org.scribe.builder.api;

import java.util.LinkedHashMap;
import java.util.Map;

import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.TokenExtractor20Impl;
import org.scribe.model.OAuthConfig;
import org.scribe.model.ParameterList;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuth20ServiceImpl;
import org.scribe.oauth.OAuthService;

public abstract class DefaultApi20 implements Api
{
    private final Map<String, String> mQueryParameters = new LinkedHashMap<String, String>();

    public AccessTokenExtractor getAccessTokenExtractor()
    {
        return new TokenExtractor20Impl();
    }

    public Verb getAccessTokenVerb()
    {
        return Verb.GET;
    }

    public abstract String getAccessTokenEndpoint();

    public abstract String getAuthorizationUrl(OAuthConfig config);

    /** Adds a parameter sent in the query string of the access-token request, e.g. grant_type. */
    public void addQueryParameter(String key, String value)
    {
        mQueryParameters.put(key, value);
    }

    public OAuthService createService(OAuthConfig config)
    {
        final DefaultApi20 api = this;
        // Scribe's own createService passes this; the wrapper instead reads mQueryParameters on
        // every call, so parameters added later still reach the endpoint.
        return new OAuth20ServiceImpl(new DefaultApi20()
        {
            public AccessTokenExtractor getAccessTokenExtractor()
            {
                return api.getAccessTokenExtractor();
            }

            public Verb getAccessTokenVerb()
            {
                return api.getAccessTokenVerb();
            }

            public String getAccessTokenEndpoint()
            {
                return new ParameterList(api.mQueryParameters).appendTo(api.getAccessTokenEndpoint());
            }

            public String getAuthorizationUrl(OAuthConfig c)
            {
                return api.getAuthorizationUrl(c);
            }
        }, config);
    }
}

/*
 * Stand-in for android.net.http.AndroidHttpClient, which is gone from the SDK since API 23 (and
 * from Robolectric's android-all 15). The app only declares a field of this type, so the type
 * alone is enough; nothing creates one.
 */
package android.net.http;

public final class AndroidHttpClient
{
    private AndroidHttpClient()
    {
    }
}

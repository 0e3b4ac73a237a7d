/*
 * Bridges page script to native code: each string the WebView's JavaScript passes to call() is
 * logged and handed unchanged to the shared call handler.
 */
package cz.cybenex.reader.android.online;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class AndroidInterface
{
    public static final String LOG_TAG = "AndroidInterface";

    private CybenexCallHandler mHandler;

    public AndroidInterface(CybenexCallHandler handler)
    {
        mHandler = handler;
    }

    @JavascriptInterface
    public void call(String args)
    {
        Log.d(LOG_TAG, "call " + args);
        mHandler.handle(args);
    }
}

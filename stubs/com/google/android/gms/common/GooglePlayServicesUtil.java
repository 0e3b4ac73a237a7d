/*
 * Stand-in for Google Play services on the device: it reports them available.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public class GooglePlayServicesUtil {
    private static final String TAG = "GooglePlayServicesUtil";

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always reports success without checking the device, as the library would.
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    public static void showErrorNotification(int errorCode, Context context) {
        Log.d(TAG, "Google Play services error " + errorCode);
    }
}

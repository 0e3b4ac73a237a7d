/*
 * Stand-in for Google Analytics: a tracker that writes each hit it is sent to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>(params);
        if (mScreenName != null) {
            hit.put("screen", mScreenName);
        }
        Log.d(TAG, mTrackingId + " hit " + hit);
    }
}

package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play Services analytics' Tracker: each hit is logged under the tag
 * "Tracker" with the tracker id, the current screen name and the hit's fields.
 */
public class Tracker {

    public static final String TAG = "Tracker";

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public String getTrackingId() {
        return mTrackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fields = new HashMap<>(hit);
        if (mScreenName != null) {
            fields.put("screen", mScreenName);
        }
        Log.i(TAG, mTrackingId + " " + fields);
    }
}

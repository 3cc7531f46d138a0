package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Play Services analytics, which is not served as a jar: it creates the
 * trackers that log their hits.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}

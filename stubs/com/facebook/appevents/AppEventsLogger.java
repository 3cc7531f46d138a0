package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger, which is not served as a jar: it logs the app
 * id it is activated with under the tag "AppEventsLogger".
 */
public class AppEventsLogger {

    public static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context, String applicationId) {
        Log.i(TAG, "activateApp " + applicationId);
    }
}

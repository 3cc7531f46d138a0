package com.mindscapehq.android.raygun4android;

import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Raygun crash-reporting client, which is not served as a jar: it logs each
 * exception with its tags and custom data under the tag "RaygunClient".
 */
public class RaygunClient {

    public static final String TAG = "RaygunClient";

    public static void send(Throwable throwable, List<String> tags, Map<String, Object> customData) {
        Log.e(TAG, "tags=" + tags + " customData=" + customData, throwable);
    }
}

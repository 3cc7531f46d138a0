package com.alsanix.android.server;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Helpers for requests to the tour server.
 */
public class MYTServerRequestUtil {

    private static final long TIMEOUT_SECONDS = 30;

    /**
     * Builds the user agent for a request about the tour, such as
     * "MYT/1.0 (Android 14; tour 42 v3)".
     *
     * @param tour the tour
     * @return the user agent
     */
    public static String buildUserAgentString(MYTTour tour) {
        Context context = MYTApplication.getContext();
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed
            throw new IllegalStateException(e);
        }
        return "MYT/" + versionName + " (Android " + Build.VERSION.RELEASE + "; tour " + tour.mVersionGroupID + " v" + tour.mLatestVersion + ")";
    }

    /**
     * @return a new client with 30 second connect, read and write timeouts
     */
    public static OkHttpClient createOkHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }
}

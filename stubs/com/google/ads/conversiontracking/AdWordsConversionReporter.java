package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for AdWords conversion tracking, which is not served as a jar: it logs each conversion
 * it is given under the tag "AdWordsConversion".
 */
public class AdWordsConversionReporter {

    public static final String TAG = "AdWordsConversion";

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        Log.i(TAG, "conversion " + conversionId + " " + label + " " + value + " repeatable=" + isRepeatable);
    }
}

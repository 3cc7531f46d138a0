package com.alsanix.android.util;

import com.mindscapehq.android.raygun4android.RaygunClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends exceptions to the Raygun crash reporter.
 */
public class MYTRaygunUtil {

    private static final String CUSTOM_DATA_KEY = "customData";

    /**
     * Sends the exception without custom data.
     *
     * @param e the exception to send
     */
    public static void sendException(Exception e) {
        sendException(e, null);
    }

    /**
     * Sends the exception with the given lines of custom data.
     *
     * @param e          the exception to send
     * @param customData lines describing the exception's context; null or empty for none
     */
    public static void sendException(Exception e, List<String> customData) {
        Map<String, Object> data = null;
        // The lines go under a single key of the custom data
        if (customData != null && !customData.isEmpty()) {
            data = new HashMap<String, Object>();
            data.put(CUSTOM_DATA_KEY, customData);
        }
        RaygunClient.send(e, null, data);
    }
}

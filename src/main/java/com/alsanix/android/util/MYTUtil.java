package com.alsanix.android.util;

import com.alsanix.android.core.MYTApplication;

/**
 * General helpers.
 */
public class MYTUtil {

    // The smallest screen width, in dp, of a tablet
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    /**
     * @return whether the device's smallest screen width is that of a tablet
     */
    public static boolean isTablet() {
        return MYTApplication.getContext().getResources().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }
}

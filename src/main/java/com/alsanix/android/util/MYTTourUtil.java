package com.alsanix.android.util;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;

import java.io.File;

/**
 * Helpers for the download of tours.
 */
public class MYTTourUtil {

    private static final String DOWNLOADS_FOLDER = "downloads";

    /**
     * Gives the file that the tour's latest version downloads to, such as
     * downloads/tour_42_v3.zip in the app's files folder. The folder is created when missing.
     *
     * @param tour the tour
     * @return the download file of the tour's latest version
     */
    public static File latestNormativeTourFile(MYTTour tour) {
        File folder = new File(MYTApplication.getContext().getFilesDir(), DOWNLOADS_FOLDER);
        folder.mkdirs();
        return new File(folder, "tour_" + tour.mVersionGroupID + "_v" + tour.mLatestVersion + ".zip");
    }

    /**
     * @param tour the tour
     * @return the URL to download the tour file from
     */
    public static String getDownloadUrl(MYTTour tour) {
        return tour.mDownloadUrl;
    }
}

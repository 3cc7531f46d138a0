package com.alsanix.android.core;

import com.alsanix.android.eo.database.MYTDatabaseHelper;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTColorPalette;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.model.JSAModel;

/**
 * The app's state: the tours, the app data and the colour palettes. Each change is dispatched as
 * an event to the model's listeners.
 */
public class MYTModel extends JSAModel {

    public static final String EVENT_TOURS_LOADED = "event_tours_loaded";
    public static final String EVENT_TOUR_UPDATED = "event_tour_updated";
    public static final String EVENT_DOWNLOAD_PERCENTAGE = "event_download_percentage";
    public static final String EVENT_APP_DATA_LOADED = "event_app_data_loaded";
    public static final String EVENT_APP_COLORS_LOADED = "event_app_colors_loaded";
    public static final String EVENT_TOUR_COLORS_LOADED = "event_tour_colors_loaded";

    private List<MYTTour> mTours = new ArrayList<MYTTour>();
    private MYTAppData mAppData;
    private MYTColorPalette mColorPalette;
    private MYTColorPalette mTourColorPalette;

    /**
     * Reads the top-level tours and the app data from the database.
     */
    @Override
    protected Runnable loadModel() throws Exception {
        MYTDatabaseHelper dbHelper = MYTApplication.getDbHelper();
        final List<MYTTour> tours = dbHelper.getTable(MYTTour.class).queryBuilder()
                .orderBy("position", true).where().isNull("parent_tour").query();
        final MYTAppData appData = dbHelper.getTable(MYTAppData.class).queryBuilder().queryForFirst();

        return new Runnable() {
            @Override
            public void run() {
                setTours(tours, true);

                mAppData = appData;
                dispatchEvent(EVENT_APP_DATA_LOADED);

                // Without app data both palettes take the default colours
                mColorPalette = appData != null ? new MYTColorPalette(appData) : new MYTColorPalette();
                dispatchEvent(EVENT_APP_COLORS_LOADED);

                mTourColorPalette = appData != null ? new MYTColorPalette(appData) : new MYTColorPalette();
                dispatchEvent(EVENT_TOUR_COLORS_LOADED);
            }
        };
    }

    /**
     * @param versionGroupId the version group id of a tour
     * @return the model's tour of that version group, null if there is none
     */
    public synchronized MYTTour getTour(int versionGroupId) {
        for (MYTTour tour : mTours) {
            if (tour.mVersionGroupID == versionGroupId) {
                return tour;
            }
        }
        return null;
    }

    /**
     * @return the top-level tours, in list order
     */
    public synchronized List<MYTTour> getTours() {
        return mTours;
    }

    /**
     * @param tours    the top-level tours, in list order
     * @param dispatch whether to dispatch {@link #EVENT_TOURS_LOADED}
     */
    public synchronized void setTours(List<MYTTour> tours, boolean dispatch) {
        // A copy, so that tourUpdated can replace its tours
        mTours = new ArrayList<MYTTour>(tours);
        if (dispatch) {
            dispatchEvent(EVENT_TOURS_LOADED);
        }
    }

    /**
     * Puts the given tour in place of the model's tour of the same version group and dispatches
     * {@link #EVENT_TOUR_UPDATED}. A null tour is ignored.
     *
     * @param tour the updated tour
     */
    public synchronized void tourUpdated(MYTTour tour) {
        if (tour == null) {
            return;
        }
        for (int i = 0; i < mTours.size(); i++) {
            if (mTours.get(i).mVersionGroupID == tour.mVersionGroupID && mTours.get(i) != tour) {
                mTours.set(i, tour);
            }
        }
        dispatchEvent(EVENT_TOUR_UPDATED);
    }

    /**
     * Sets the download percentage on the given tour and on the model's tour of the same version
     * group, dispatching {@link #EVENT_DOWNLOAD_PERCENTAGE} when it changed. A null tour is
     * ignored.
     *
     * @param percentage the download progress, 0 to 100, or -1 for none
     * @param tour       the tour being downloaded
     */
    public synchronized void setDownloadPercentage(int percentage, MYTTour tour) {
        if (tour == null) {
            return;
        }
        boolean changed = tour.getDownloadPercentage() != percentage;
        tour.setDownloadPercentage(percentage);

        MYTTour modelTour = getTour(tour.mVersionGroupID);
        if (modelTour != null && modelTour != tour) {
            changed |= modelTour.getDownloadPercentage() != percentage;
            modelTour.setDownloadPercentage(percentage);
        }

        if (changed) {
            dispatchEvent(EVENT_DOWNLOAD_PERCENTAGE);
        }
    }

    /**
     * @return the app data, null until loaded or when the database holds none
     */
    public synchronized MYTAppData getAppData() {
        return mAppData;
    }

    /**
     * @return the app's colour palette, null until loaded
     */
    public synchronized MYTColorPalette getColorPalette() {
        return mColorPalette;
    }

    /**
     * @param orDefault whether to give a default palette while none is loaded
     * @return the tours' colour palette; while none is loaded, a default palette if orDefault,
     * else null
     */
    public synchronized MYTColorPalette getTourColorPalette(boolean orDefault) {
        if (mTourColorPalette == null && orDefault) {
            return new MYTColorPalette();
        }
        return mTourColorPalette;
    }
}

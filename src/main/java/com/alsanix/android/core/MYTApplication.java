package com.alsanix.android.core;

import android.content.Context;

import com.alsanix.android.R;
import com.alsanix.android.eo.database.MYTDatabaseHelper;
import com.alsanix.android.util.MYTAdTrackingUtil;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelBaseSerialize;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * The app's application. Gives static access to itself, its model, its database and its
 * trackers.
 */
public class MYTApplication extends JSAApplication {

    /**
     * The analytics trackers: the app's own and the flavor's.
     */
    public enum TrackerName {
        APP_TRACKER,
        FLAVOR_TRACKER
    }

    private static MYTApplication sInstance;

    private MYTDatabaseHelper mDbHelper;

    // One tracker per tracking id
    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

    // Whether this start's ad conversions have been reported; used on the model's background thread only
    private boolean mAdConversionsTracked;

    @Override
    protected void onBaseContextAttached(Context base) {
        sInstance = this;
    }

    @Override
    protected JSAModel constructModel() {
        return new MYTModel();
    }

    /**
     * Reports the ad conversions with the loaded app data, once per start. Without app data, e.g.
     * when a MAIN start dropped the launch load, they wait for the next load.
     */
    private final Runnable mTrackAdConversions = new Runnable() {
        @Override
        public void run() {
            MYTAdTrackingUtil.BuildAttributes buildAttributes = MYTAdTrackingUtil.getBuildAttributes();
            if (mAdConversionsTracked || buildAttributes == null) {
                return;
            }
            mAdConversionsTracked = true;
            MYTAdTrackingUtil.trackFacebookActivateApp(buildAttributes);
            MYTAdTrackingUtil.trackGoogleConversion(buildAttributes);
        }
    };

    /**
     * Queues the ad tracking behind the model's load, so the app data is there by then.
     */
    @Override
    protected void initialiseApplication() {
        JSAModel.Trojan.runOnBackgroundThread(getModel(), mTrackAdConversions);
    }

    /**
     * Loads the model from the database in the background and applies it, then reports the ad
     * conversions if no earlier load could. Called on a MAIN start, which drops the launch load.
     */
    public void loadModel() {
        JSAModel.Trojan.loadModelIntoBackground(getModel(), new JSAModelBaseSerialize.OnLoadModelIntoListener() {

            private final Set<String> mDispatchedEvents = new HashSet<String>();

            @Override
            public void onLoadModelIntoException(Exception e, boolean supported) {
                JSALogUtil.e("error loading model", e, MYTApplication.class);
            }

            @Override
            public void onLoadModelIntoComplete() {
                mTrackAdConversions.run();
            }

            @Override
            public boolean onLoadModelInto() {
                return true;
            }

            @Override
            public void addDispatchedEvent(String event) {
                mDispatchedEvents.add(event);
            }

            @Override
            public Set<String> getDispatchedEvents() {
                return mDispatchedEvents;
            }
        });
    }

    /**
     * @return the application's model
     */
    public static MYTModel getApplicationModel() {
        return (MYTModel) sInstance.getModel();
    }

    /**
     * @return whether the app is a debug build
     */
    public static boolean isDebugging() {
        return sInstance.isDebug();
    }

    /**
     * @return the application context
     */
    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    /**
     * @return the application
     */
    public static MYTApplication getApplication() {
        return sInstance;
    }

    /**
     * @return the app's database helper, created on first use
     */
    public static synchronized MYTDatabaseHelper getDbHelper() {
        if (sInstance.mDbHelper == null) {
            sInstance.mDbHelper = new MYTDatabaseHelper(getContext());
        }
        return sInstance.mDbHelper;
    }

    /**
     * @return the image loader, initialised with the default configuration on first use
     */
    public static synchronized ImageLoader getImageLoader() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
        }
        return imageLoader;
    }

    /**
     * @param trackerName the tracker
     * @return the tracker, created on first use with the tracking id of its string resource
     */
    public static synchronized Tracker getTracker(TrackerName trackerName) {
        String trackingId = getContext().getString(trackerName == TrackerName.APP_TRACKER ? R.string.ga_app_tracking_id : R.string.ga_tracking_id);
        Tracker tracker = sInstance.mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(getContext()).newTracker(trackingId);
            sInstance.mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }

    /**
     * Activates Facebook's app events with the given app id.
     *
     * @param appId the Facebook app id
     */
    public void activateFacebook(String appId) {
        AppEventsLogger.activateApp(this, appId);
    }
}

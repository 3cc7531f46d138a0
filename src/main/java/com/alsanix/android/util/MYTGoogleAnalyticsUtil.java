/*
 * Holds format strings and names for Google Analytics screens, event labels, categories and
 * actions, and sends screens and events to up to two trackers. Callers fill the %s and %d slots
 * with String.format, usually starting with the app ID, then pass the result to sendScreen or
 * sendEvent. Each send goes to the app tracker and also to the flavor tracker when the
 * ga_tracking_id string resource is non-empty. Debug builds only log sends and never deliver them,
 * and every delivered hit carries the app ID as custom dimension 1.
 */
package com.alsanix.android.util;

import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;

import nz.co.meldavia.android.util.JSALogUtil;

public class MYTGoogleAnalyticsUtil
{

    // SCREEN

    public static final  String TOUR_LIST                 = "/app/%s/tour_list [| (tour_list)]";
    /**
     * Four slots: app ID, tour ID, then the ID and name inside the brackets.
     */
    public static final  String TOUR_MAP                  = "/app/%s/tour/%s/map [%s|%s (map)]"; // [TourId|TourName (map)]
    public static final  String TOUR_IMAGES               = "/app/%s/tour/%s/image_browser [%s|%s (image_browser)]"; // [StopId|StopName (image_browser)]
    /**
     * Five slots: app ID, tour ID, stop ID, then the ID and name inside the brackets.
     */
    public static final  String TOUR_STOP                 = "/app/%s/tour/%s/point/%s [%s|%s (navigate)]"; // [StopId|StopName (navigate)]
    /**
     * Six slots: app ID, tour ID, stop ID, nested ID, then the bracketed ID and name.
     */
    public static final  String TOUR_SUB_STOP             = "/app/%s/tour/%s/point/%s/nested/%s [%s|%s (navigate)]"; // [StopId|StopName (navigate)]
    public static final  String COLLECTIONS_LIST          = "/app/%s/collections_list";
    public static final  String CALENDAR_EVENTS_LIST      = "/app/%s/calendar_events_list";
    /**
     * Three slots, the last one inside the brackets.
     */
    public static final  String TOUR_OVERVIEW             = "/app/%s/tour/%s/tour_overview [%s| (tour_overview)]"; // [TourId| (tour_overview)]
    public static final  String GEOFENCE_VIEW             = "/app/%s/geofence/%s"; //"/app/app_package_name/geofence/geofence_id"
    public static final  String INFO_PAGE                 = "/app/%s/info_page/%s"; //"/app/app_package_name/info_page/info_page_id"
    public static final  String GEOFENCE_LIST             = "/app/%s/geofence_list";
    public static final  String INFO_PAGE_LIST            = "/app/%s/info_page_list";

    // LABELS

    public static final String GEOFENCE_LABEL          = "/app/%s/tour/%s/stop/%s/geofence"; // "/app/com.package.name/tour/tourVersionGroupID/stop/stopVersionGroupID/geofence"
    public static final String MEDIA_LABEL_TOUR_STOP   = "/app/%s/tour/%s/stop/%s/media"; // "/app/com.package.name/tour/tourVersionGroupID/stop/stopVersionGroupID/media"
    /**
     * Filled by the tour audio player, e.g. "com.example.tours" and 42 give
     * "/app/com.example.tours/tour/42/media".
     */
    public static final String MEDIA_LABEL_TOUR        = "/app/%s/tour/%s/media"; // "/app/com.package.name/tour/tourVersionGroupID/media"
    public static final String TOUR_DOWNLOAD_LABEL     = "/app/%s/tour/%s/download"; // "/app/com.package.name/tour/tourVersionGroupID/download"
    public static final String SETTINGS_LANGUAGE_LABEL = "/app/%s/settings/change_language";
    public static final String SETTINGS_TEXTSIZE_LABEL = "/app/%s/settings/text_size";
    public static final String SETTINGS_CHECK_UPDATES_LABEL = "/app/%s/settings/check_for_updates";
    public static final String SETTINGS_RESTORE_PURCHASES_LABEL = "/app/%s/settings/restore_purchases";

    // CATEGORIES

    public static final String MEDIA_CATEGORY          = "tour_media";
    /**
     * Category strings are passed to sendEvent as they are, with no format slots.
     */
    public static final String TOUR_DOWNLOAD_CATEGORY  = "tour_download";
    public static final String GEOFENCE_CATEGORY       = "tour_geofence";
    public static final String SETTINGS_CATEGORY       = "app_settings";

    // ACTIONS: Audio

    public static final String AUDIO_ACTION_START      = "start_audio";
    public static final String AUDIO_ACTION_PAUSE      = "pause_audio";
    public static final String AUDIO_ACTION_COMPLETED  = "completed_audio";
    /**
     * %d takes a checkpoint percentage, e.g. 50 gives "audio_complete_50".
     */
    public static final String AUDIO_ACTION_CHECKPOINT = "audio_complete_%d";

    // ACTIONS: DL Video

    public static final String DLVIDEO_ACTION_START      = "start_dlvideo";
    public static final String DLVIDEO_ACTION_PAUSE      = "pause_dlvideo";
    public static final String DLVIDEO_ACTION_COMPLETED  = "completed_dlvideo";
    /**
     * %d takes a checkpoint percentage, e.g. 95 gives "video_complete_95".
     */
    public static final String DLVIDEO_ACTION_CHECKPOINT = "video_complete_%d";

    // ACTIONS: YouTube

    public static final String YOUTUBE_ACTION_START     = "start_youtube";
    public static final String YOUTUBE_ACTION_PAUSE     = "pause_youtube";
    public static final String YOUTUBE_ACTION_COMPLETED = "completed_youtube";

    // ACTIONS: Settings

    public static final String SETTINGS_LANGUAGE_ACTION = "settings_change_language";
    public static final String SETTINGS_TEXTSIZE_ACTION = "settings_text_size";
    public static final String SETTINGS_CHECK_UPDATES_ACTION = "settings_check_for_updates";
    public static final String SETTINGS_RESTORE_PURCHASES_ACTION = "settings_restore_purchases";

    // ACTIONS: Geofence

    public static final String GEOFENCE_ENTERED_ACTION     = "geofence_entered";
    public static final String GEOFENCE_AUDIO_PLAYED_ACTION = "geofence_audio_played";

    // ACTIONS: Tour Download

    public static final String TOUR_DOWNLOAD_ACTION_START   = "start_tourdl";
    public static final String TOUR_DOWNLOAD_ACTION_PAUSE   = "pause_tourdl";
    public static final String TOUR_DOWNLOAD_ACTION_RESUME  = "resume_tourdl";
    public static final String TOUR_DOWNLOAD_ACTION_INSTALL = "install_tourdl";

    // VALUE'S

    public static final String MEDIA_VALUE              = "[point_in_secs]";
    /**
     * Plain text naming what the numeric event value holds; these have no format slots.
     */
    public static final String TOUR_DOWNLOAD_VALUE      = "[size_in_mb]";
    /**
     * Whole percentages at which playback progress is reported; the tour audio player sends each
     * at most once per load.
     */
    public static final int[]  AUDIO_VIDEO_PERCENTAGE_CHECKPOINTS = {1, 5, 10, 25, 50, 75, 95};

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // SEND GOOGLE ANALYTICS
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    public static void sendScreen( String screen )
    {
        if( MYTApplication.isDebugging() )
        {
            JSALogUtil.e( "Send Google Analytics SCREEN : " + screen );
        }

        // The log and the early return are separate checks, so a debug build logs the screen and
        // then stops before any tracker is touched.
        if( MYTApplication.isDebugging() )
        {
            return;
        }

        Tracker appTracker = MYTApplication.getTracker( MYTApplication.TrackerName.APP_TRACKER );
        // reallySendScreen sets the screen name on the tracker itself, so later hits on that
        // tracker carry it too.
        reallySendScreen( appTracker, screen );

        if( hasFlavorTracker() )
        {
            Tracker flavorTracker = MYTApplication.getTracker( MYTApplication.TrackerName.FLAVOR_TRACKER );
            reallySendScreen( flavorTracker, screen );
        }
    }


    private static void reallySendScreen( Tracker tracker, String screen )
    {
        tracker.setScreenName( screen );
        String app_id = MYTApplication.getContext().getString( R.string.app_id );
        // Custom dimension 1 carries the app ID, the same as on events.
        tracker.send( new HitBuilders.AppViewBuilder().setCustomDimension( 1, app_id ).build() );
    }


    /**
     * Here value becomes the event label and bookmark the numeric event value, e.g. a position in
     * seconds or a checkpoint percentage.
     */
    public static void sendEvent( String category, String action, String value, long bookmark )
    {
        if( MYTApplication.isDebugging() )
        {
            JSALogUtil.e( "Send Google Analytics EVENT: " + eventToString( category, action, value, bookmark ) );
        }

        if( MYTApplication.isDebugging() )
        {
            return;
        }

        Tracker appTracker = MYTApplication.getTracker( MYTApplication.TrackerName.APP_TRACKER );
        sendEvent( appTracker, category, action, value, bookmark );

        if( hasFlavorTracker() )
        {
            Tracker flavorTracker = MYTApplication.getTracker( MYTApplication.TrackerName.FLAVOR_TRACKER );
            sendEvent( flavorTracker, category, action, value, bookmark );
        }
    }


    /**
     * Public, so a caller can send to one tracker, bypassing the debug check and the flavor
     * tracker.
     */
    public static void sendEvent( Tracker tracker, String category, String action, String value, long bookmark )
    {
        String package_name = MYTApplication.getContext().getString( R.string.app_id );

        tracker.send( new HitBuilders.EventBuilder()
                              .setCategory( category )
                              .setAction( action )
                              .setLabel( value )
                              .setValue( bookmark )
                              .setCustomDimension( 1, package_name )
                              .build() );
    }


    // UTIL

    private static String eventToString( String category, String action, String value, Object bookmark )
    {
        // Used only for the debug log line.
        return " Category: " + category + " Action: " + action + " Label: " + value + " Value: " + bookmark;
    }


    private static boolean hasFlavorTracker()
    {
        // An empty ga_tracking_id resource means the build has no second tracker.
        return !TextUtils.isEmpty( MYTApplication.getContext().getString( R.string.ga_tracking_id ) );
    }


}

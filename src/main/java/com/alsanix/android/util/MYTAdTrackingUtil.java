/*
 * Reads per-build settings from the app data's JSON and uses them to report app activation to
 * Facebook and a conversion to Google AdWords. Each tracking method returns without reporting in
 * debug builds, when the attributes are null, or when the IDs it needs are empty; both Facebook
 * methods also skip the placeholder app ID. Callers pass in the result of getBuildAttributes.
 */
package com.alsanix.android.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;

public class MYTAdTrackingUtil
{

    public static void trackFacebookConversion( BuildAttributes buildAttributes )
    {
        if( MYTApplication.isDebugging() )
        {
            return;
        }

        if( buildAttributes == null || TextUtils.isEmpty( buildAttributes.facebook_app_id ) )
        {
            return;
        }

        if( buildAttributes.facebook_app_id.equals( "YOUR_FACEBOOK_APP_ID" ) )
        {
            return; // default app id, nothing to track
        }

        // Activates through the Facebook SDK directly, whereas trackFacebookActivateApp hands the
        // ID to the application object.
        AppEventsLogger.activateApp( MYTApplication.getContext(), buildAttributes.facebook_app_id );
    }


    public static void trackFacebookActivateApp( BuildAttributes buildAttributes )
    {
        if( MYTApplication.isDebugging() )
        {
            return;
        }

        if( buildAttributes == null || TextUtils.isEmpty( buildAttributes.facebook_app_id ) )
        {
            return;
        }

        if( buildAttributes.facebook_app_id.equals( "YOUR_FACEBOOK_APP_ID" ) )
        {
            return; // default app id, nothing to track
        }

        MYTApplication.getApplication().activateFacebook( buildAttributes.facebook_app_id );
    }


    public static void trackGoogleConversion( BuildAttributes buildAttributes )
    {
        if( MYTApplication.isDebugging() )
        {
            return;
        }

        if( buildAttributes == null )
        {
            return;
        }

        if( TextUtils.isEmpty( buildAttributes.google_conversion_id ) || TextUtils.isEmpty( buildAttributes.google_conversion_label ) )
        {
            return;
        }

        // The conversion is reported with the value "1" and marked non-repeatable.
        AdWordsConversionReporter.reportWithConversionId(
                MYTApplication.getContext(),
                buildAttributes.google_conversion_id,
                buildAttributes.google_conversion_label,
                "1",
                false );
    }


    @Nullable
    public static BuildAttributes getBuildAttributes()
    {
        MYTAppData appData = MYTApplication.getApplicationModel().getAppData();
        if( appData == null )
        {
            return null;
        }

        Gson gson = new Gson();
        // Gson fills fields by matching JSON keys to field names, so keys must use these
        // snake_case names; missing keys leave false or null, and a null JSON string gives null.
        return gson.fromJson( appData.mBuildAttributes, new TypeToken<BuildAttributes>()
        {
        }.getType() );
    }


    /**
     * Field names double as the JSON keys read by getBuildAttributes.
     */
    public class BuildAttributes
    {
        public boolean hide_map;
        public boolean hide_info;
        public boolean hide_share;
        public String  collections_title;
        public Integer pin;
        public boolean rental_mode;
        public String  facebook_app_id;
        public String  google_conversion_id;
        public String  google_conversion_label;
    }

}

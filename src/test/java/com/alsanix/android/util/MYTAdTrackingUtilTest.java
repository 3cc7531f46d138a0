package com.alsanix.android.util;

import android.content.Intent;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.core.MYTApplicationTest;
import com.alsanix.android.ui.MYTTourDetailsActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static com.alsanix.android.util.MYTGoogleAnalyticsUtilTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MYTAdTrackingUtilTest {

    private static void track(String json) {
        MYTAdTrackingUtil.BuildAttributes attributes = new Gson().fromJson(json, MYTAdTrackingUtil.BuildAttributes.class);
        MYTAdTrackingUtil.trackFacebookActivateApp(attributes);
        MYTAdTrackingUtil.trackGoogleConversion(attributes);
    }

    // At launch the build attributes of the database's app data reach the Facebook activation and the Google conversion,
    // once, though a later MAIN start loads the model again.
    @Test
    @Config(application = MYTApplicationTest.App.class)
    public void launchReportsBuildAttributes() throws Exception {
        MYTTestUtil.flushModel();
        Robolectric.buildActivity(MYTTourDetailsActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MYTTestUtil.flushModel();
        assertEquals(Collections.singletonList("activateApp 555"), logs("AppEventsLogger"));
        assertEquals(Collections.singletonList("conversion AW-9 lbl 1 repeatable=false"), logs("AdWordsConversion"));
    }

    // No app data, the default Facebook id or a missing conversion label stop their report.
    @Test
    public void unusableIdsStopReports() throws Exception {
        MYTTestUtil.flushModel();
        assertNull(MYTAdTrackingUtil.getBuildAttributes());
        track("{\"facebook_app_id\":\"YOUR_FACEBOOK_APP_ID\",\"google_conversion_id\":\"AW-9\"}");
        assertEquals(0, logs("AppEventsLogger").size() + logs("AdWordsConversion").size());
        track("{\"facebook_app_id\":\"YOUR_FACEBOOK_APP_ID\",\"google_conversion_id\":\"AW-9\",\"google_conversion_label\":\"lbl\"}");
        assertEquals(0, logs("AppEventsLogger").size());
        assertEquals(1, logs("AdWordsConversion").size());
    }

    // A debug build reports nothing, even with usable ids.
    @Test
    @Config(application = MYTGoogleAnalyticsUtilTest.DebugApp.class)
    public void debugBuildReportsNothing() {
        track(MYTApplicationTest.ATTRIBUTES);
        assertEquals(0, logs("AppEventsLogger").size() + logs("AdWordsConversion").size());
    }
}

/*
 * Checks, through Robolectric's captured log, that MYTGoogleAnalyticsUtil writes screen and event
 * hits under the "Tracker" tag, each carrying the expected fields. Hits go to the app tracker, and
 * also to a second tracker when the mcc999 resource qualifier is in effect. send() fires one
 * screen and one event and reads back what reached "Tracker". assertHits checks each hit's tracker
 * prefix and key=value parts. DebugApp answers true to isDebug; under it nothing reaches "Tracker"
 * and the "JSA" tag holds the logged screen and event instead.
 */
package com.alsanix.android.util;

import com.alsanix.android.core.MYTApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MYTGoogleAnalyticsUtilTest {

    /** A debug build. */
    public static class DebugApp extends MYTApplication {
        @Override
        public boolean isDebug() {
            return true;
        }
    }

    /**
     * Gathers the message text of each captured log entry with the given tag, in the order
     * ShadowLog holds them. Returns an empty list when there are none; the ad-tracking tests in
     * this package read their hits through it too.
     */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<String> send() {
        MYTGoogleAnalyticsUtil.sendScreen("/app/x/tour_list");
        MYTGoogleAnalyticsUtil.sendEvent("tour_media", "start_audio", "/app/x/tour/7/media", 12);
        return logs("Tracker");
    }

    /**
     * A hit must start with the tracker id and a space and contain every listed key=value part.
     * The hit itself is the failure message, so a mismatch prints the whole text.
     */
    private static void assertHits(String tracker, String screenHit, String eventHit) {
        assertTrue(screenHit, screenHit.startsWith(tracker + " ") && screenHit.contains("type=screenview")
                && screenHit.contains("screen=/app/x/tour_list") && screenHit.contains("cd1=com.alsanix.android"));
        assertTrue(eventHit, eventHit.startsWith(tracker + " ") && eventHit.contains("type=event") && eventHit.contains("category=tour_media")
                && eventHit.contains("action=start_audio") && eventHit.contains("label=/app/x/tour/7/media")
                && eventHit.contains("value=12") && eventHit.contains("cd1=com.alsanix.android"));
    }

    // Without ga_tracking_id a screen and an event go to the app tracker only.
    @Test
    public void sendsToAppTracker() {
        List<String> hits = send();
        // Exactly two hits, the screen and then the event; a third would mean a second tracker was
        // used.
        assertEquals(hits.toString(), 2, hits.size());
        assertHits("UA-APP-1", hits.get(0), hits.get(1));
    }

    // With ga_tracking_id set each hit goes to the app tracker and then the flavor tracker.
    @Test
    @Config(qualifiers = "mcc999")
    public void sendsToFlavorTrackerWhenSet() {
        List<String> hits = send();
        // Four hits alternate between trackers: indices 0 and 2 come from the app tracker and 1
        // and 3 from the flavor tracker. So each hit reaches both trackers before the next hit is
        // sent.
        assertEquals(hits.toString(), 4, hits.size());
        assertHits("UA-APP-1", hits.get(0), hits.get(2));
        assertHits("UA-FLAVOR-1", hits.get(1), hits.get(3));
    }

    // A debug build only logs the screen and the event, and sends nothing.
    @Test
    @Config(application = DebugApp.class, qualifiers = "mcc999")
    public void debugBuildOnlyLogs() {
        // Zero "Tracker" entries even with the mcc999 qualifier, so debug suppresses the flavor
        // tracker as well.
        assertEquals(0, send().size());
        String log = logs("JSA").toString();
        assertTrue(log, log.contains("SCREEN : /app/x/tour_list") && log.contains("Category: tour_media Action: start_audio"));
    }
}

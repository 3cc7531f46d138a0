/*
 * Checks MYTGeoFenceActivity's list of geofences read from the database. Only rows created with
 * the boolean flag true are listed, as the counts show. The list reloads on a broadcast while the
 * activity runs, and on restart after it was stopped. A click opens the item as HTML themed with
 * the model's palette, with the WebView's text zoom taken from the text size preference. Rows are
 * loaded off the main thread, so waitForRows polls with waitFor.
 */
package com.alsanix.android.ui.geofences;

import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.ui.MYTGeoFenceActivity;
import com.alsanix.android.util.MYTColorPalette;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTGeoFencesTest {

    private ListView mList;

    /**
     * Polls the list count through waitFor, idling the main looper between checks, until it equals
     * count or ten seconds pass.
     */
    private void waitForRows(final int count) throws Exception {
        MYTTestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mList.getCount() == count;
            }
        });
    }

    // Lists triggered geofences, reloads on live and logged broadcasts, and opens one as a themed, zoomed page.
    @Test
    public void listsReloadsAndOpensGeoFences() throws Exception {
        MYTTestUtil.flushModel();
        Dao<MYTDbGeoFence, Integer> dao = MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class);
        dao.create(new MYTDbGeoFence("g1", "One", "<p>Body one</p>", true));
        dao.create(new MYTDbGeoFence("g2", "Two", "two", false));
        dao.create(new MYTDbGeoFence("g3", "Three", "three", true));
        ActivityController<MYTGeoFenceActivity> controller = Robolectric.buildActivity(MYTGeoFenceActivity.class).setup();
        MYTGeoFenceActivity activity = controller.get();
        mList = activity.findViewById(android.R.id.list);
        waitForRows(2);
        // g2 is created with false, so the second listed row is Three.
        assertEquals("Three", ((MYTGeoFence) mList.getItemAtPosition(1)).getTitle());

        dao.create(new MYTDbGeoFence("g4", "Four", "four", true));
        JSABroadcastSender.sendBroadcast(activity, "EVENT_GEOFENCE_UPDATED");
        waitForRows(3);

        // The broadcast is sent while the activity is stopped.
        controller.pause().stop();
        JSABroadcastSender.sendBroadcast(activity, "EVENT_GEOFENCE_UPDATED");
        shadowOf(Looper.getMainLooper()).idle();
        // A task on AsyncTask's serial executor runs only after any load already queued there.
        // Waiting for it, then idling, means g5 is inserted after any reload that this broadcast
        // caused, so the count of four can only come from the restart.
        final CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        dao.create(new MYTDbGeoFence("g5", "Five", "five", true));
        controller.restart();
        waitForRows(4);

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("text_size_preference", "14").commit();
        // Row 0 is g1, whose body is the HTML checked below.
        mList.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.webview);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        MYTColorPalette palette = MYTApplication.getApplicationModel().getColorPalette();
        assertTrue(html, html.contains("<p>Body one</p>"));
        assertTrue(html, html.contains("direction:ltr"));
        assertTrue(html, html.contains("a {color:" + palette.getLinkHexColor() + ";}"));
        assertTrue(html, html.contains("<font color=\"" + palette.mTextColor + "\">"));
        // With the preference at "14" the zoom is 75, and with "20" it is 125, applied on restart
        // without opening the page again.
        assertEquals(75, webView.getSettings().getTextZoom());

        controller.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("text_size_preference", "20").commit();
        controller.restart();
        assertEquals(125, webView.getSettings().getTextZoom());
    }
}

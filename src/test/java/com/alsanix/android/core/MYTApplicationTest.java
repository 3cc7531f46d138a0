/*
 * Checks that the application loads its seeded database into the model on the model's background
 * thread, and that a launcher opened before that load ends up showing the first tour. App writes
 * three tours and one app-data row as its base context attaches. SlowStartApp also queues a task
 * that holds the model's background thread until the test counts down mBusy, so the test decides
 * when the load may run. The test opens the activity, releases mBusy, then uses flushModel to wait
 * for the background queue and the main looper before checking the model, the view and the logged
 * conversions.
 */
package com.alsanix.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.MYTTourDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.model.JSAModel;

import static com.alsanix.android.util.MYTGoogleAnalyticsUtilTest.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = MYTApplicationTest.App.class)
public class MYTApplicationTest {

    /**
     * The model must return these build attributes unchanged, and the facebook_app_id and
     * google_conversion values inside them reappear in the expected AppEventsLogger and
     * AdWordsConversion log lines.
     */
    public static final String ATTRIBUTES = "{\"facebook_app_id\":\"555\",\"google_conversion_id\":\"AW-9\",\"google_conversion_label\":\"lbl\"}";

    /** An application whose database holds two top-level tours, a child tour and app data at start. */
    public static class App extends MYTApplication {
        @Override
        protected void onBaseContextAttached(Context base) {
            super.onBaseContextAttached(base);
            // The override declares no checked exceptions, so a failed insert is rethrown
            // unchecked and the application start fails.
            try {
                // Second is written before First so that the expected order in the model does not
                // just follow insertion order; Child, with parent 1, is why three rows give only
                // two top-level tours.
                getDbHelper().getTable(MYTTour.class).create(tour(2, "Second", 5, null));
                getDbHelper().getTable(MYTTour.class).create(tour(1, "First", 1, null));
                getDbHelper().getTable(MYTTour.class).create(tour(3, "Child", 0, 1));
                MYTAppData appData = new MYTAppData();
                appData.mBuildAttributes = ATTRIBUTES;
                appData.mBackgroundColor = "#112233";
                getDbHelper().getTable(MYTAppData.class).create(appData);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Builds an unsaved tour; a null parent marks a top-level tour in this seed.
         */
        private static MYTTour tour(int id, String name, int position, Integer parent) {
            MYTTour tour = new MYTTour();
            tour.mVersionGroupID = id;
            tour.mName = name;
            tour.mPosition = position;
            tour.mParentTour = parent;
            return tour;
        }
    }

    /** App's start on slow storage: the model's background thread is busy until the test lets it go. */
    public static class SlowStartApp extends App {
        /**
         * Counted down by the test once the launcher is open; if nobody counts it down, await
         * gives up after ten seconds and the held task ends.
         */
        public final CountDownLatch mBusy = new CountDownLatch(1);

        @Override
        protected JSAModel constructModel() {
            JSAModel model = super.constructModel();
            // Queued before constructModel returns, so the model's background thread is held busy
            // from the moment the model exists.
            JSAModel.Trojan.runOnBackgroundThread(model, () -> {
                try {
                    mBusy.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            return model;
        }
    }

    // The launcher opens right after the application, before the launch load; once the threads have run, the model holds
    // the database's top-level tours in order and its app data, the launcher shows the first tour and the conversions are reported once.
    @Test
    @Config(application = SlowStartApp.class)
    public void startLoadsModelAndOpensLauncher() throws Exception {
        // The activity is set up while the background thread is still held, so the launcher opens
        // before the launch load has run.
        Activity activity = Robolectric.buildActivity(MYTTourDetailsActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ((SlowStartApp) MYTApplication.getApplication()).mBusy.countDown();
        // flushModel's own latch task can only run after the held task and whatever was queued
        // behind it, then the main looper idles to deliver the results to the launcher.
        MYTTestUtil.flushModel();

        MYTModel model = MYTApplication.getApplicationModel();
        assertEquals(2, model.getTours().size());
        assertEquals("First", model.getTours().get(0).mName);
        assertEquals("Second", model.getTour(2).mName);
        assertEquals(ATTRIBUTES, model.getAppData().mBuildAttributes);
        // 0xFF112233 is the seeded "#112233" with full alpha added.
        assertEquals(0xFF112233, model.getColorPalette().getBackgroundColor());
        assertNotNull(model.getTourColorPalette(false));
        assertEquals("First", ((TextView) activity.findViewById(R.id.tour_details_name_textview)).getText().toString());
        // Singleton lists also prove that each conversion was reported once, not once per start
        // step.
        assertEquals(Collections.singletonList("activateApp 555"), logs("AppEventsLogger"));
        assertEquals(Collections.singletonList("conversion AW-9 lbl 1 repeatable=false"), logs("AdWordsConversion"));
    }
}

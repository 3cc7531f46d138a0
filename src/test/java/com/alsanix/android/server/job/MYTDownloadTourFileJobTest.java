/*
 * Drives MYTDownloadTourFileJob against a MockWebServer that serves a zip built in memory, for
 * tour 7, which App seeds at version 1 of 3. tour() waits for the model to load and points the
 * model's copy of tour 7 at the server. rows() renders raw SQL results as one string, so whole
 * tables can be compared in a single assertion. The tests cover the full path from the details
 * screen's button through the service, a stop followed by a Range resume, bad responses, and a
 * truncated archive. Each one checks database rows, files in the tour's storage folder, and the
 * tour's download flags and percentage.
 */
package com.alsanix.android.server.job;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.MYTTourDetailsActivity;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTTourUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MYTDownloadTourFileJobTest.App.class)
public class MYTDownloadTourFileJobTest {

    /**
     * A stop check that never reports stopped, so the job runs to its end.
     */
    private static final JSAStoppableProcess RUNNING = new JSAStoppableProcess() {
        @Override
        public boolean isStopped() {
            return false;
        }
    };

    /** An application whose database holds tour 7 (version 1 installed, version 3 latest) at start. */
    public static class App extends MYTApplication {
        @Override
        protected void onBaseContextAttached(Context base) {
            super.onBaseContextAttached(base);
            MYTTour tour = new MYTTour();
            tour.mVersionGroupID = 7;
            tour.mName = "Harbour";
            tour.mCurrentVersion = 1;
            tour.mLatestVersion = 3;
            // 5 << 20 is 5,242,880 bytes.
            tour.mSize = 5 << 20;
            try {
                getDbHelper().getTable(MYTTour.class).create(tour);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Builds a stored archive, at level 0, holding a tour descriptor, a polyline, two stops, an
     * attachment, a tile and the PNG the attachment names. Without compression its first half
     * still holds tour.xml whole, which brokenArchiveLeavesTourNotInstalled relies on.
     */
    private static byte[] tourZip() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 6 by 4 PNG is encoded so the install can read its size into the attachment row's
        // width and height.
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.setLevel(0);
        // Entry names and contents alternate, and the loop below takes them in pairs.
        String[] files = {
                "tour.xml", "<tour><zoomMin>10</zoomMin><zoomMax>18</zoomMax><mapType>2</mapType><keypadEnabled>true</keypadEnabled><keypadNumDigits>3</keypadNumDigits></tour>",
                "polyline_1.xml", "<polyline><id>41</id><points>1,2;3,4</points></polyline>",
                "point_2.xml", "<point><id>12</id><versionGroupId>120</versionGroupId><name>Bell</name><position>2</position><parentId>11</parentId>"
                        + "<quizAnswers><answer><id>21</id><text>Yes</text><correct>true</correct></answer></quizAnswers></point>",
                "point_1.xml", "<point><id>11</id><versionGroupId>110</versionGroupId><name>Gate</name><position>1</position></point>",
                "attachment_1.xml", "<attachment><id>31</id><stopId>11</stopId><type>image</type><filename>gate.png</filename></attachment>",
                "tiles/10_1_1.png", new String(new char[2000])};
        for (int i = 0; i < files.length; i += 2) {
            zip.putNextEntry(new ZipEntry(files[i]));
            zip.write(files[i + 1].getBytes("UTF-8"));
        }
        // The image is added after the loop because its content is raw bytes, not a string.
        zip.putNextEntry(new ZipEntry("gate.png"));
        zip.write(png.toByteArray());
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * Flushes first so the seeded tour 7 is in the model. The URL is set only on the model's tour
     * object, which is the one the tests hand to the job.
     */
    private static MYTTour tour(MockWebServer server) throws Exception {
        MYTTestUtil.flushModel();
        MYTTour tour = MYTApplication.getApplicationModel().getTour(7);
        tour.mDownloadUrl = server.url("/tour_7.zip").toString();
        return tour;
    }

    /**
     * Each row is joined with Arrays.toString, and commas inside values are not escaped, so the
     * points "1,2;3,4" show inline, as in "[41, 1,2;3,4, 7]".
     */
    private static String rows(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String[] row : MYTApplication.getDbHelper().getTable(MYTTour.class).queryRaw(sql).getResults()) {
            sb.append(Arrays.toString(row));
        }
        return sb.toString();
    }

    // The download button starts the service, whose job downloads (a chunked body of no stated length), unzips and installs
    // the tour into the database and model.
    @Test
    public void downloadButtonInstallsTour() throws Exception {
        MockWebServer server = new MockWebServer();
        // A chunked body of 4096-byte chunks is sent without Content-Length, so the job must read
        // until the stream ends.
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(tourZip()), 4096));
        Activity activity = Robolectric.buildActivity(MYTTourDetailsActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        tour(server);
        final MYTModel model = MYTApplication.getApplicationModel();
        final List<Integer> percentages = new CopyOnWriteArrayList<>();
        // Records the tour's percentage at each percentage event. A copy-on-write list lets the
        // test thread read additions made on any thread.
        JSAModel.Trojan.registerEventDispatchListener(model, name -> {
            if (MYTModel.EVENT_DOWNLOAD_PERCENTAGE.equals(name)) percentages.add(model.getTour(7).getDownloadPercentage());
        });
        activity.findViewById(R.id.tour_details_download_button).performClick();
        // Under Robolectric the click only records the started service, so the test builds and
        // starts that service itself with the recorded intent.
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MYTDownloadTourService.class, intent).create().startCommand(0, 1);
        // Idles the main looper until the service has broadcast event_downloaded_tour.
        MYTTestUtil.waitFor(() -> {
            for (Intent broadcast : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("event_downloaded_tour".equals(broadcast.getAction())) return true;
            }
            return false;
        });

        // No partial file exists yet, so the first request carries no Range header.
        assertNull(server.takeRequest().getHeader("Range"));
        server.shutdown();
        // downloaded is 1 and current_version is raised to the latest, 3. Zoom, map type and
        // keypad come from tour.xml, and .png comes from the tile entry's name.
        assertEquals("[7, 1, 3, 3, 10, 18, 2, 1, 3, .png]", rows("select version_group_id, downloaded, current_version, latest_version,"
                + " zoom_min, zoom_max, map_type, keypad_enabled, keypad_num_digits, tile_file_extension from tours"));
        assertEquals("[41, 1,2;3,4, 7]", rows("select id, points, tour from polylines"));
        assertEquals("[11, 110, Gate, null, 7][12, 120, Bell, 11, 7]", rows("select id, version_group_id, name, parent_stop, tour_version_group_id from tour_stops order by id"));
        assertEquals("[21, Yes, 1, 12]", rows("select id, text, correct, tour_stop from tour_stop_quiz_answers"));
        assertEquals("[31, image, gate.png, 6, 4, 11]", rows("select id, type, filename, width, height, tour_stop from tour_stop_attachments"));
        File folder = MYTFileUtil.getTourStorageFolder(7);
        assertTrue(new File(folder, "gate.png").exists() && new File(folder, "tiles/10_1_1.png").exists());
        MYTTour tour = model.getTour(7);
        // Once installed, the descriptor files and the downloaded archive are gone, and only media
        // and tiles stay.
        assertFalse(new File(folder, "point_1.xml").exists() || MYTTourUtil.latestNormativeTourFile(tour).exists());
        assertTrue(tour.mDownloaded && !tour.isDownloading() && !tour.isInstalling());
        assertEquals(3, tour.mCurrentVersion);
        assertEquals(-1, tour.getDownloadPercentage());
        // Percentages start at 0, reach 100 and end at -1, the value the tour shows when no
        // download is running.
        assertTrue(percentages.toString(), percentages.get(0) == 0 && percentages.contains(100) && percentages.get(percentages.size() - 1) == -1);
    }

    // A stop keeps the partial file and returns false; the resume sends Range and writes from Content-Range's start.
    @Test
    public void stopThenResume() throws Exception {
        byte[] zip = tourZip();
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        MYTTour tour = tour(server);
        final int[] checks = {0};
        // checks[0]++ > 0 compares before incrementing, so the first check answers false and the
        // second true. The job therefore stops after writing part of the body.
        assertFalse(MYTDownloadTourFileJob.execute(tour, () -> checks[0]++ > 0));
        File file = MYTTourUtil.latestNormativeTourFile(tour);
        int kept = (int) file.length();
        assertTrue(kept + " of " + zip.length, kept > 10 && kept < zip.length);
        assertFalse(tour.mDownloaded);
        assertEquals(-1, tour.getDownloadPercentage());
        assertEquals("[0]", rows("select downloaded from tours"));

        // The resume response starts 10 bytes before what the client holds. For example, with kept
        // 1000 the client asks bytes=1000- and gets bytes 990-(n-1)/n. The job must write from 990
        // rather than append, or those 10 bytes would be doubled.
        int start = kept - 10;
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes " + start + "-" + (zip.length - 1) + "/" + zip.length)
                .setBody(new Buffer().write(zip, start, zip.length - start)));
        assertTrue(MYTDownloadTourFileJob.execute(tour, RUNNING));
        // The first request taken is the stopped download, and the second is the resume.
        server.takeRequest();
        assertEquals("bytes=" + kept + "-", server.takeRequest().getHeader("Range"));
        server.shutdown();
        assertTrue(MYTApplication.getApplicationModel().getTour(7).mDownloaded);
        assertEquals("[11][12]", rows("select id from tour_stops order by id"));
    }

    // A 206 without Content-Range and a 500 leave the tour not downloaded, its download state reset.
    @Test
    public void badResponsesLeaveTourNotDownloaded() throws Exception {
        MockWebServer server = new MockWebServer();
        // The 206 carries no Content-Range, so no start offset is given. The 500 fails outright.
        server.enqueue(new MockResponse().setResponseCode(206).setBody("zip"));
        server.enqueue(new MockResponse().setResponseCode(500));
        MYTTour tour = tour(server);
        for (int i = 0; i < 2; i++) {
            // The flag is set before each run, so the check after it shows that the job cleared
            // it.
            tour.setInitialisingDownload(true);
            assertFalse(MYTDownloadTourFileJob.execute(tour, RUNNING));
            assertFalse(tour.mDownloaded || tour.isInitialisingDownload() || tour.isDownloading());
            assertEquals(-1, tour.getDownloadPercentage());
        }
        server.shutdown();
        // current_version is still the installed 1.
        assertEquals("[0, 1]", rows("select downloaded, current_version from tours"));
    }

    // The job started with a tour's bundle downloads it; an archive that breaks off while unzipping is deleted, the tour not installed.
    @Test
    public void brokenArchiveLeavesTourNotInstalled() throws Exception {
        byte[] zip = tourZip();
        MockWebServer server = new MockWebServer();
        // Only the first half of the archive is served, so unzipping breaks off partway through.
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip, 0, zip.length / 2)));
        MYTTour tour = tour(server);
        // This goes through the job's instance entry point with a bundle built from the tour,
        // instead of the static execute.
        assertFalse(new MYTDownloadTourFileJob().execute(RuntimeEnvironment.getApplication(), MYTDownloadTourFileJob.buildBundle(tour), null, RUNNING));
        assertNull(server.takeRequest().getHeader("Range"));
        server.shutdown();
        // tour.xml was extracted before the break and is left in place, while the archive itself
        // is deleted.
        assertTrue(new File(MYTFileUtil.getTourStorageFolder(7), "tour.xml").exists());
        assertFalse(tour.mDownloaded || tour.isInstalling() || MYTTourUtil.latestNormativeTourFile(tour).exists());
        assertEquals("[0]", rows("select downloaded from tours"));
    }
}

/*
 * Tests JSAFileDownloader against a MockWebServer, writing into a temporary folder. setUp fixes
 * the target file and the part file the downloader derives from it, and turns part-file use on. It
 * also records every event in mEvents and returns the served URL. Each test then queues replies
 * and checks the file contents, the part file, the final state and the event sequence. fails() is
 * the shared check for a refused reply.
 */
package nz.co.meldavia.android.download;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.download.JSAFileDownloader.DownloadEvent;
import nz.co.meldavia.android.event.JSAOnEventListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static nz.co.meldavia.android.download.JSAFileDownloader.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class JSAFileDownloaderTest {

    @Rule public final MockWebServer mServer = new MockWebServer();
    @Rule public final TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * 300 copies of ten digits make a 3000-character ASCII body, so byte offsets map straight to
     * progress fractions, such as 500 / 3000.
     */
    private static final String BODY = new String(new char[300]).replace("\0", "0123456789");
    private final JSAFileDownloader mDownloader = new JSAFileDownloader(10000, 10000);
    private final List<DownloadEvent> mEvents = new ArrayList<>();
    private File mFile;
    private File mPart;

    private String setUp() throws IOException {
        mFile = new File(mFolder.getRoot(), "tour.zip");
        mPart = mDownloader.generateTempFile(mFile);
        mDownloader.setUsePartFile(true);
        mDownloader.registerListener(mEvents::add);
        return mServer.url("/tour.zip").toString();
    }

    private String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "US-ASCII");
    }

    private DownloadEvent last() {
        return mEvents.get(mEvents.size() - 1);
    }

    // A download goes to the part file, renamed on success, with start, rising progress and complete events and the header dump.
    @Test
    public void downloadsToPartFileRenamedOnSuccess() throws Exception {
        String url = setUp();
        mDownloader.setPermittedContentTypes(new String[]{"application/zip"});
        // At every event after the start, exactly one of the part file and the target exists. The
        // data is written to the part file, and at the end it is replaced by the target, never
        // left beside it.
        mDownloader.registerListener(e -> assertTrue(mPart.exists() ^ mFile.exists() || e.getType().equals(EVENT_DOWNLOAD_START)));
        mServer.enqueue(new MockResponse().setHeader("Content-Type", "application/zip").setBody(BODY));
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        assertTrue(mDownloader.download(url, mFile, dump));
        assertEquals(BODY, read(mFile));
        assertFalse(mPart.exists());
        assertEquals(State.FINISHED, mDownloader.getCurrentState());
        // A fresh download with no part file sends no Range header.
        assertNull(mServer.takeRequest().getHeader("Range"));
        assertEquals(EVENT_DOWNLOAD_START, mEvents.get(0).getType());
        assertEquals(EVENT_DOWNLOAD_COMPLETE, last().getType());
        assertEquals(1, last().getProgress(), 0);
        double progress = 0;
        // Every event between start and complete must be a progress update, each higher than the
        // one before, and the last must reach 1.
        for (DownloadEvent e : mEvents.subList(1, mEvents.size() - 1)) {
            assertEquals(EVENT_DOWNLOAD_PROGRESS_UPDATE, e.getType());
            assertTrue(e.getProgress() > progress);
            progress = e.getProgress();
        }
        assertEquals(1, progress, 0);
        // The dump holds the status line, the headers, a blank line and then the body bytes.
        String headers = dump.toString("US-ASCII");
        assertTrue(headers, headers.startsWith("HTTP/1.1 200 OK\n"));
        assertTrue(headers, headers.contains("\nContent-Type: application/zip\n"));
        assertTrue(headers, headers.endsWith("\n\n" + BODY));
    }

    // A resume asks for the bytes after the part file and writes the 206 body at Content-Range's start.
    @Test
    public void resumeSendsRangeAndWritesAtContentRangeStart() throws Exception {
        String url = setUp();
        // The part file is 1000 bytes: 500 correct ones, then 500 of x. The request asks from
        // 1000, the part file's length, but the server answers from 500. The final file equals
        // BODY only if the reply is written at 500, over the x bytes.
        Files.write(mPart.toPath(), (BODY.substring(0, 500) + "x".repeat(500)).getBytes("US-ASCII"));
        mServer.enqueue(new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes 500-2999/3000").setBody(BODY.substring(500)));
        assertTrue(mDownloader.download(url, mFile, null, null, true));
        assertEquals("bytes=1000-", mServer.takeRequest().getHeader("Range"));
        assertEquals(BODY, read(mFile));
        assertFalse(mPart.exists());
        // The first progress event already counts the bytes before the range, so it is above 500 /
        // 3000, about 0.167.
        assertTrue(mEvents.get(1).getProgress() > 500 / 3000.0);
    }

    // Refused replies fail with an error event and no file: a bad status, 206 without Content-Range, a refused type, early ends.
    @Test
    public void refusedRepliesFailWithErrorEvent() throws Exception {
        String url = setUp();
        mDownloader.setPermittedContentTypes(new String[]{"application/zip", "application/octet-stream"});
        MockResponse zip = new MockResponse().setHeader("Content-Type", "application/zip");
        // The cases are: 404 gives an IOException; 206 without Content-Range has an
        // IllegalStateException cause; text/html is not permitted and reports its type; a 206
        // claiming bytes 0-2999 with only 1500 sent has a FileNotFoundException cause; a dropped
        // connection gives an IOException.
        fails(url, zip.clone().setResponseCode(404), IOException.class);
        fails(url, zip.clone().setResponseCode(206).setBody(BODY), IllegalStateException.class);
        InvalidContentTypeException e = (InvalidContentTypeException) fails(url,
                new MockResponse().setHeader("Content-Type", "text/html").setBody(BODY), null);
        assertEquals("text/html", e.getContentType());
        fails(url, zip.clone().setResponseCode(206).setHeader("Content-Range", "bytes 0-2999/3000")
                .setBody(BODY.substring(0, 1500)), FileNotFoundException.class);
        fails(url, zip.clone().setBody(BODY).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY), IOException.class);
        assertFalse(mFile.exists());
    }

    /**
     * Clearing the events and deleting the part file gives each case a fresh start. The thrown
     * exception must be an IOException and either be or wrap the expected cause. A null cause
     * skips that check so the caller can inspect the exception.
     */
    private Exception fails(String url, MockResponse response, Class<?> cause) throws Exception {
        mServer.enqueue(response);
        mEvents.clear();
        mPart.delete();
        Exception e = assertThrows(Exception.class, () -> mDownloader.download(url, mFile));
        if (cause != null) {
            assertTrue(e instanceof IOException);
            assertTrue(e.toString(), cause.isInstance(e) || cause.isInstance(e.getCause()));
        }
        assertEquals(EVENT_DOWNLOAD_ERROR, last().getType());
        assertEquals(State.STOPPED_ON_EXCEPTION, mDownloader.getCurrentState());
        return e;
    }

    // stop() ends the download at the next read: a stopped event with the fraction written, the part file kept for a resume.
    // The next download on the same instance runs whole: over a longer old part file, from a chunked body of no stated length.
    @Test
    public void stopKeepsPartFile() throws Exception {
        String url = setUp();
        // stop() is called from inside the first progress event, so the download ends at its next
        // read, not at once.
        JSAOnEventListener<DownloadEvent> stopper = e -> {
            if (e.getType().equals(EVENT_DOWNLOAD_PROGRESS_UPDATE)) mDownloader.stop();
        };
        mDownloader.registerListener(stopper);
        mServer.enqueue(new MockResponse().setBody(BODY));
        assertFalse(mDownloader.download(url, mFile));
        assertEquals(State.STOPPED_ON_REQUEST, mDownloader.getCurrentState());
        assertEquals(EVENT_DOWNLOAD_STOPPED, last().getType());
        String part = read(mPart);
        // The kept part file is a correct prefix shorter than 3000, and the stopped event's
        // progress equals its length over 3000.
        assertTrue(part.length() > 0 && part.length() < 3000);
        assertEquals(BODY.substring(0, part.length()), part);
        assertEquals(part.length() / 3000.0, last().getProgress(), 1e-9);
        assertFalse(mFile.exists());

        mDownloader.unregisterListener(stopper);
        // The old part file is 4000 bytes, longer than the whole body, and the chunked reply
        // states no length. The result must still be exactly BODY, with no leftover tail.
        Files.write(mPart.toPath(), "x".repeat(4000).getBytes("US-ASCII"));
        mServer.enqueue(new MockResponse().setChunkedBody(BODY, 512));
        assertTrue(mDownloader.download(url, mFile));
        assertEquals(BODY, read(mFile));
    }
}

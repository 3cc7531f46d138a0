package com.alsanix.android;

import android.os.Looper;

import com.alsanix.android.core.MYTApplication;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.model.JSAModel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: waits for the model's background thread and the main looper, as a device's
 * threads would run by themselves.
 */
public class MYTTestUtil {

    /** Waits until the model's background thread has run all it holds, then runs the main looper. */
    public static void flushModel() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        JSAModel.Trojan.runOnBackgroundThread(MYTApplication.getApplicationModel(), new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        assertTrue("model background thread", latch.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

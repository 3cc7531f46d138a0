/*
 * Tests the application's startup, model loading and broadcast routing under Robolectric. Model
 * wraps MYTModel's load so a test can hold it on a latch or make it throw, and it records each
 * applied load and each persistent-data reset. TestApp overrides the hooks for the upgrade check,
 * debug mode, the proxy and a null model, and logs its onUpgrade and initialiseApplication calls.
 * start() flushes the load already running, then attaches and creates a fresh TestApp by hand.
 * send() broadcasts actions and idles the main looper so receivers have run before the asserts.
 */
package nz.co.meldavia.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTModel;
import com.alsanix.android.server.job.MYTDownloadTourService;
import com.alsanix.android.ui.MYTTourDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelBaseSerialize;
import nz.co.meldavia.android.util.JSAApplicationUtil;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JSAApplicationTest {

    private static final String KEY = "jsaapplication_current_application_version";

    /**
     * mBlock starts at count zero, so loads pass straight through unless a test swaps in a latch
     * of one. mFail is set from a task on the model's background thread and read in loadModel.
     */
    static class Model extends MYTModel {
        CountDownLatch mBlock = new CountDownLatch(0);
        volatile boolean mFail;
        final List<Set<String>> mResets = new ArrayList<>();
        final List<String> mApplied = new CopyOnWriteArrayList<>();

        @Override
        protected Runnable loadModel() throws Exception {
            // The await result is ignored and the wait is capped at ten seconds, so a latch that
            // is never released only delays the load and cannot hang the test.
            mBlock.await(10, TimeUnit.SECONDS);
            if (mFail) throw new IOException();
            // The super call yields the Runnable that applies the loaded data. Wrapping it records
            // "load" only when that Runnable runs, so a dropped or stale load leaves mApplied
            // unchanged.
            final Runnable apply = super.loadModel();
            return () -> { mApplied.add("load"); apply.run(); };
        }

        @Override
        protected void onResetPersistentData(Set<String> eventNames) {
            // The tests expect a null entry for a reset of all data and a set of event names for a
            // partial reset.
            mResets.add(eventNames);
        }
    }

    static class TestApp extends MYTApplication {
        final Model mModel = new Model();
        boolean mCheck, mDebug, mNullModel, mProxy;
        final List<String> mCalls = new ArrayList<>();

        /**
         * With mNullModel, constructModel returns null; the upgrade test expects onCreate to
         * reject that with IllegalStateException.
         */
        @Override protected JSAModel constructModel() { return mNullModel ? null : mModel; }
        @Override protected boolean isCheckOnUpgrade() { return mCheck; }
        @Override protected void onUpgrade(int o, int n) { mCalls.add("upgrade " + o + " " + n); }
        @Override public boolean isDebug() { return mDebug; }
        /**
         * The debug-reload test relies on this answering true when an activity is created.
         */
        @Override protected boolean onDebugRegisterActivityCreationReloadModel(Activity a) { return true; }
        @Override protected void initialiseApplication() { mCalls.add("init"); super.initialiseApplication(); }
        @Override protected boolean isDebugProxy() { return mProxy; }
        @Override protected String getDebugProxyHost() { return "proxy.test"; }
    }

    /**
     * Writes exceptions (simple class name plus the flag), dispatched events and completion into
     * one ordered log. onLoadModelInto answers mApply, so a listener left false must see no
     * events.
     */
    static class Listener implements JSAModelBaseSerialize.OnLoadModelIntoListener {
        boolean mApply;
        final List<String> mLog = new CopyOnWriteArrayList<>();
        public void onLoadModelIntoException(Exception e, boolean s) { mLog.add(e.getClass().getSimpleName() + s); }
        public void onLoadModelIntoComplete() { mLog.add("complete"); }
        public boolean onLoadModelInto() { return mApply; }
        public void addDispatchedEvent(String event) { mLog.add(event); }
        public Set<String> getDispatchedEvents() { return null; }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Flushing first lets the real application's startup load finish before this instance takes
     * over. The instance then reuses the Robolectric application's base context.
     */
    private static TestApp start(TestApp a) throws Exception {
        MYTTestUtil.flushModel();
        a.attachBaseContext(app().getBaseContext());
        a.onCreate();
        return a;
    }

    private static void send(String... actions) {
        for (String action : actions) JSABroadcastSender.sendBroadcast(app(), action);
        // Broadcasts are queued on the main looper, so idling delivers them all before send
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test // The app's own start loads its model in the background and stores the version
    public void appStartLoadsModelAndStoresVersion() throws Exception {
        MYTTestUtil.flushModel();
        assertNotNull(MYTApplication.getApplicationModel().getColorPalette());
        // The -2 default would show up if the version key had never been written.
        assertEquals(JSAApplicationUtil.getAppVersionCode(app()), PreferenceManager.getDefaultSharedPreferences(app()).getInt(KEY, -2));
    }

    @Test // onUpgrade only when the stored version is lower, the version stored either way; debug proxy; null model refused
    public void upgradeVersionProxyAndNullModel() throws Exception {
        int v = JSAApplicationUtil.getAppVersionCode(app());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        MYTTestUtil.flushModel();
        // Each row holds the stored version (-1 removes the key), whether the upgrade check is on,
        // and whether onUpgrade is expected. For example {v - 1, 1, 1} expects "upgrade v-1 v" and
        // then "init". The row {-1, 1, 1} expects "upgrade -1 v", so a missing key reads as -1.
        // The rows for equal, higher, or check-off get only "init".
        int[][] cases = {{-1, 1, 1}, {v - 1, 1, 1}, {v, 1, 0}, {v + 1, 1, 0}, {v - 1, 0, 0}};
        for (int[] c : cases) {
            // commit writes synchronously, so the value is in place before start reads it.
            if (c[0] < 0) prefs.edit().remove(KEY).commit(); else prefs.edit().putInt(KEY, c[0]).commit();
            TestApp a = new TestApp();
            a.mCheck = c[1] == 1;
            a.mProxy = true;
            start(a);
            MYTTestUtil.flushModel();
            assertEquals(c[2] == 1 ? asList("upgrade " + c[0] + " " + v, "init") : asList("init"), a.mCalls);
            assertEquals(v, prefs.getInt(KEY, -2));
        }
        assertNull(System.getProperty("proxyHost"));
        TestApp d = new TestApp();
        d.mDebug = d.mProxy = true;
        start(d);
        // The properties are read and then cleared before the assert, so a failure cannot leave
        // the proxy set for later tests. The port is expected as 0.
        String proxy = System.getProperty("proxyHost") + ":" + System.getProperty("proxyPort");
        for (String k : asList("proxyHost", "proxyPort", "proxySet")) System.clearProperty(k);
        assertEquals("proxy.test:0", proxy);
        TestApp n = new TestApp();
        n.mNullModel = true;
        try {
            start(n);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test // A launcher MAIN start drops the pending load and resets only the launch events' data, even in debug;
          // only the launcher's own load is applied
    public void mainStartDropsPendingLoadAndResetsLaunchEvents() throws Exception {
        TestApp a = new TestApp();
        a.mDebug = true;
        // A latch of one holds the app's startup load so it is still pending when the MAIN
        // activity starts.
        a.mModel.mBlock = new CountDownLatch(1);
        start(a);
        a.mModel.setTours(new ArrayList<>(), true);
        Robolectric.buildActivity(MYTTourDetailsActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The held load is released only after the activity is set up. The single "load" below
        // therefore means the pending load was dropped and only the launcher's load was applied.
        a.mModel.mBlock.countDown();
        MYTTestUtil.flushModel();
        assertEquals(asList("load"), a.mModel.mApplied);
        // One partial reset, covering just the tours-loaded event, and one init despite debug: the
        // MAIN start does not take the full debug reload path.
        assertEquals(asList(Collections.singleton(MYTModel.EVENT_TOURS_LOADED)), a.mModel.mResets);
        assertEquals(asList("init"), a.mCalls);
    }

    @Test // A debug reload resets all, reloads and re-initialises; the stale earlier load is not applied
    public void debugReloadAppliesOnlyTheLatestLoad() throws Exception {
        TestApp a = new TestApp();
        a.mDebug = true;
        a.mModel.mBlock = new CountDownLatch(1);
        start(a);
        // A non-MAIN start in a debug build triggers the reload: a full reset (recorded as null)
        // and a second init.
        Robolectric.buildActivity(MYTTourDetailsActivity.class).setup();
        a.mModel.mBlock.countDown();
        MYTTestUtil.flushModel();
        assertEquals(asList("load"), a.mModel.mApplied);
        assertEquals(Collections.singletonList(null), a.mModel.mResets);
        assertEquals(asList("init", "init"), a.mCalls);
        assertNotNull(a.mModel.getColorPalette());
    }

    @Test // a load applies only while onLoadModelInto answers true, reports its events and a failure, always completes
    public void modelLoadAppliesReportsAndCompletes() throws Exception {
        Model m = start(new TestApp()).mModel;
        MYTTestUtil.flushModel();
        List<String> ui = new ArrayList<>();
        // ui collects the property name of each change event reaching a listener registered on the
        // model.
        m.registerListener(e -> ui.add(e.getPropertyName()));
        Listener skip = new Listener(), apply = new Listener(), failing = new Listener();
        apply.mApply = failing.mApply = true;
        // The three loads and the flag-setting task run on the model's background thread in this
        // order. So only the third load, queued after mFail is set, throws.
        JSAModel.Trojan.loadModelIntoBackground(m, skip);
        JSAModel.Trojan.loadModelIntoBackground(m, apply);
        JSAModel.Trojan.runOnBackgroundThread(m, () -> m.mFail = true);
        JSAModel.Trojan.loadModelIntoBackground(m, failing);
        MYTTestUtil.flushModel();
        List<String> events = asList(MYTModel.EVENT_TOURS_LOADED, MYTModel.EVENT_APP_DATA_LOADED,
                MYTModel.EVENT_APP_COLORS_LOADED, MYTModel.EVENT_TOUR_COLORS_LOADED);
        // skip answered false and sees only completion. apply sees the four loaded events and then
        // completion. failing sees the IOException with flag true, then completion. ui sees each
        // event once, from the one applied load.
        assertEquals(asList("complete"), skip.mLog);
        List<String> applied = new ArrayList<>(events);
        applied.add("complete");
        assertEquals(applied, apply.mLog);
        assertEquals(asList("IOExceptiontrue", "complete"), failing.mLog);
        assertEquals(events, ui);
    }

    @Test // Receivers of an action run in order, one added twice twice; a removed handler action is not received until added again
    public void receiversPerActionInOrder() {
        JSAApplication a = MYTApplication.getApplication();
        List<String> got = new ArrayList<>();
        // r1 is added twice for "a", so it runs twice. The expected log traces as: first send
        // "1a","2a","1a"; with "a" removed, only "2b"; after re-adding "a", all three receivers
        // again.
        JSABroadcastReceiver r1 = (action, i) -> got.add("1" + action), r2 = (action, i) -> got.add("2" + action);
        a.addBroadcastReceiver("a", r1);
        a.addBroadcastReceiver("a", r2);
        a.addBroadcastReceiver("a", r1);
        a.addBroadcastReceiver("b", r2);
        send("a");
        a.removeBroadcastHandlerAction("a");
        send("a", "b");
        a.addBroadcastHandlerAction("a");
        send("a");
        assertEquals(asList("1a", "2a", "1a", "2b", "1a", "2a", "1a"), got);
    }

    @Test // The service class is started once per broadcast
    public void serviceStartedPerBroadcast() {
        // Registering a service class instead of a receiver makes each broadcast of "s" start that
        // service. Two sends give exactly two starts, and then the queue is empty.
        MYTApplication.getApplication().addBroadcastReceiver("s", MYTDownloadTourService.class);
        send("s", "s");
        ShadowApplication shadow = shadowOf(app());
        for (int i = 0; i < 2; i++) {
            assertEquals(MYTDownloadTourService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        }
        assertNull(shadow.getNextStartedService());
    }

    @Test // Bridge logging returns what was broadcast while its stopped provider handler was not listening; own actions stay received
    public void bridgeLoggingReturnsBroadcastsWhileStopped() {
        JSAApplication a = MYTApplication.getApplication();
        List<String> got = new ArrayList<>();
        a.addBroadcastReceiver("own", (action, i) -> got.add(action));
        // p handles "x" and "own" and gets "px" while running. Stopping with no logging active
        // returns an empty set. While logging, "x", "own" and "z" are sent but only p's actions
        // {x, own} come back. "own" still reaches the app's own receiver each time. A restarted
        // logging session holds nothing from before it.
        JSABroadcastHandler p = new JSABroadcastHandler(app(), (action, i) -> got.add("p" + action));
        p.addAction("x");
        p.addAction("own");
        p.startHandling();
        send("x");
        p.stopHandling();
        assertEquals(Collections.emptySet(), a.stopBridgeLogging(p));
        a.startBridgeLogging(p);
        send("x", "own", "z");
        assertEquals(new HashSet<>(asList("x", "own")), a.stopBridgeLogging(p));
        send("x", "own");
        a.startBridgeLogging(p);
        assertEquals(Collections.emptySet(), a.stopBridgeLogging(p));
        assertEquals(asList("px", "own", "own"), got);
    }
}

package nz.co.meldavia.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.broadcast.JSABroadcastActionProvider;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.broadcast.JSALoggedBroadcastHandler;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelBaseSerialize;
import nz.co.meldavia.android.test.VisibleForTesting;
import nz.co.meldavia.android.util.JSAActionBarUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAPreferenceUtil;

/**
 * An abstract class that a generic Android Application can extend to allow the
 * Android Application Life Cycle to be used for MVP.<br/><br/>
 *
 * When extending the JSAApplication class be sure to also tell Android in the Manifest
 * xml file to change the Application class to your class. E.g.
 *
 * <pre>
 * {@code
 *
 * <?xml version="1.0" encoding="utf-8"?>
 * <manifest xmlns:android="http://schemas.android.com/apk/res/android"
 *     package="my.exciting.package">
 *
 *     <application
 *         android:name=".ExampleApplication"
 *         android:allowBackup="true"
 *         android:icon="@mipmap/ic_launcher"
 *         android:label="@string/app_name"
 *         android:theme="@style/AppTheme" >
 *
 *        ...
 *     </application>
 *  </manifest>
 * }</pre>
 *
 * The model provided by {@code constructModel} <b>must</b> be a non null
 * {@link nz.co.meldavia.android.model.JSAModel} so the model is available throughout the application during the life cycle.
 * It is loaded in the background when the application is created.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public abstract class JSAApplication extends Application implements JSABroadcastReceiver {

    // Stores the version code seen at the last start; it is read back with -1 as the default when
    // nothing has been stored yet.
    private static final String CURRENT_APPLICATION_VERSION_PREFERENCE_KEY = "jsaapplication_current_application_version";
    private static final boolean DEBUG = false;

    /** Cache the first value of debug so it does not get reassessed after */
    private Boolean mIsDebug;
    /** Model used as a holder of state */
    private JSAModel mModel;

    /**
     * Map of actions to broadcast receivers
     */
    private final Map<String, List<JSABroadcastReceiver>> mBroadcastReceiverMap = new HashMap<>();
    // Records the events the model dispatches from startup onwards, so that a fresh MAIN launch
    // can reset the persistent data of just those events.
    private final JSAModel.SimpleEventDispatchListener mLaunchActivityEventDispatchListener = new JSAModel.SimpleEventDispatchListener();

    private JSALoggedBroadcastHandler mBroadcastHandler;

    // Holds the id of the only background load whose result may still be applied. Load ids start
    // at 0, so -1 matches no listener and every pending load is dropped. It is volatile because
    // the load listener reads it when the model calls back.
    private volatile int mPermittedBackgroundModelLoadId = -1;
    // Only ever incremented. Each call to initialiseModel or a debug reload takes the next id,
    // e.g. 0 at onCreate, then 1 at the first debug reload.
    private int mNextPermittedBackgroundModelLoadId = 0;

    // A Handler built without a Looper binds to the constructing thread's looper. The Application
    // is constructed on the main thread, so this posts to the UI thread.
    private final Handler mUiThreadHandler = new Handler();

    // Final so that subclasses cannot skip the super call; they hook in through
    // onBaseContextAttached instead.
    @Override
    protected final void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        onBaseContextAttached(context);
    }

    /**
     * @return  The application context
     */
    @Override
    public Context getApplicationContext() {
        // Returns this instance, so callers in this class, such as the service starter and version
        // lookup, receive the subclass itself.
        return this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before constructModel, so broadcast receivers can be added from there on. Any
        // call to addBroadcastReceiver or the bridge logging methods before this point throws
        // IllegalStateException.
        mBroadcastHandler = new JSALoggedBroadcastHandler(this, this);

        mModel = constructModel();

        if (mModel == null) {
            throw new IllegalStateException("model must not be null");
        }

        // Registered before any load or initialisation so that every event dispatched during
        // launch is captured.
        JSAModel.Trojan.registerEventDispatchListener(mModel, mLaunchActivityEventDispatchListener);

        if (isForceActionBarOverflow()) {
            JSAActionBarUtil.forceActionBarOverflow(this);
        }

        // The proxy system properties are set before the model loads and initialiseApplication
        // runs, so connections opened by either use them.
        initialiseDebugProxy();

        initialiseModel();

        // Must follow model construction because the version write is queued on the model's
        // background thread.
        initialiseApplicationOnUpgrade();

        if (isInitialiseApplicationPermitted()) initialiseApplication();
    }

    @Override
    public void onTerminate() {

        if (mBroadcastHandler != null) {
            mBroadcastHandler.stopHandling();
        }

        super.onTerminate();
    }

    /**
     * @return  current model held by the application while it's running
     */
    protected JSAModel getModel() {
        return mModel;
    }

    /**
     * Initiate the model as part of the startup.
     */
    private void initialiseModel() {

        if (mModel == null) throw new IllegalArgumentException("model cannot be null");

        // Track the last load triggered so that only the latest one is applied
        mPermittedBackgroundModelLoadId = mNextPermittedBackgroundModelLoadId++;

        // The id is advanced even when a reload is not permitted, so no earlier listener can still
        // match.
        if (!isModelReloadPermitted()) return;

        JSAModel.Trojan.loadModelIntoBackground(mModel, new OnLoadModelIntoListener(mPermittedBackgroundModelLoadId));
    }

    /**
     * Check whether the release has been upgraded and store the current version. <br/><br/>
     *
     * When an upgrade has been detected {@link #onUpgrade(int, int)} will be called
     *
     */
    private void initialiseApplicationOnUpgrade() {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        int oldVersion;
        int newVersion = JSAApplicationUtil.getAppVersionCode(getApplicationContext());

        if (isCheckOnUpgrade()) {
            // With no stored value this is -1, so the first run with checking enabled calls
            // onUpgrade(-1, current). A downgrade does not call onUpgrade.
            oldVersion = sharedPref.getInt(CURRENT_APPLICATION_VERSION_PREFERENCE_KEY, -1);

            if (oldVersion < newVersion) {
                onUpgrade(oldVersion, newVersion);
            }

        }

        // The current version is written even when upgrade checks are off, so enabling them later
        // compares against the real previous version. onUpgrade has already run synchronously
        // before this write is queued.
        JSAPreferenceUtil.WriteSharedPreferenceRunable runable =  new JSAPreferenceUtil.WriteSharedPreferenceRunable(sharedPref, CURRENT_APPLICATION_VERSION_PREFERENCE_KEY, newVersion);

        JSAModel.Trojan.runOnBackgroundThread(mModel, runable);

    }

    /**
     * Only to be called through {@link Trojan#registerActivityCreation(JSAApplication, Activity, Intent)}
     * when an Activity is created.
     *
     * @param activity  the activity which has been created
     *
     * @param intent    to detect whether the creation of this Activity results in a fresh start
     *                  to a MAIN Action Activity
     */
    void registerActivityCreation(Activity activity, Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException();
        }
        boolean startupAnewOnMainAction = false;

        // Any creation by an ACTION_MAIN intent is treated as a fresh start.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MAIN)) {
            startupAnewOnMainAction = true;
        }

        boolean resetModelOnDebugAction = false;

        // Short-circuits, so the subclass hook is consulted only in debug mode with reload
        // permitted.
        if (isDebug() && isModelReloadPermitted() && onDebugRegisterActivityCreationReloadModel(activity)) {
            resetModelOnDebugAction = true;
        }

        // A MAIN start takes precedence over a debug reload; when both apply, only the MAIN branch
        // runs.
        if (startupAnewOnMainAction) {
            synchronized (mModel) {
                // Drops any in-flight load without starting a new one, then clears only the events
                // recorded during launch.
                mPermittedBackgroundModelLoadId = -1;
                // Reset the persistent data for the events dispatched during launch
                JSAModel.Trojan.resetPersistentData(mModel, mLaunchActivityEventDispatchListener.getDispatchedEvents());
            }
        }
        else if (resetModelOnDebugAction) {
            synchronized (mModel) {
                JSAModel.Trojan.resetPersistentData(mModel);

                // A new id makes every earlier listener stale before the fresh load starts.
                // initialiseApplication then runs again while the model lock is held.
                mPermittedBackgroundModelLoadId = mNextPermittedBackgroundModelLoadId++;
                JSAModel.Trojan.loadModelIntoBackground(mModel, new OnLoadModelIntoListener(mPermittedBackgroundModelLoadId));
                initialiseApplication();
            }
        }
    }

    /**
     * The Trojan provides access back to private calls in the {@code JSAApplication}.
     */
    public static class Trojan {

        /**
         * Register an Activity creation
         *
         * @param application   instance of {@link nz.co.meldavia.android.app.JSAApplication}
         * @param activity      the activity which has been created
         * @param intent        the intent that created the activity
         *
         * @see {@link nz.co.meldavia.android.app.JSAApplication#registerActivityCreation(android.app.Activity, android.content.Intent)}
         */
        public static void registerActivityCreation(JSAApplication application, Activity activity, Intent intent) {
            application.registerActivityCreation(activity, intent);
        }
    }

    /**
     * Constructs an instance of the implemented model.
     *
     * @return an instance of {@code JSAModel}
     */
    protected abstract JSAModel constructModel();

    /**
     * Will return whether the ActionBar overflow icon should be forced as visible or not.
     * Default is not to force it.
     *
     * @return  true to force the ActionBar's overflow to be visible
     */
    protected boolean isForceActionBarOverflow() {
        return false;
    }

    /**
     * Will return whether the application should be checked for upgrade upon instantiation.
     *
     * @return  true to check for an upgrade of the application upon instantiating the application.
     */
    protected boolean isCheckOnUpgrade() {
        return false;
    }

    /**
     * Initialise the application.
     * Called from {@link #onCreate()} when {@link #isInitialiseApplicationPermitted()} allows it, and again
     * when the model is reloaded in debug mode.
     */
    @SuppressWarnings("EmptyMethod")
    protected void initialiseApplication() {
    }

    /**
     * Override this function in order to inject an override for whether the {@link #initialiseApplication()} should be executed.
     *
     * Useful for unit testing.
     *
     * @return  whether initialise application is permitted
     */
    @VisibleForTesting
    protected boolean isInitialiseApplicationPermitted() {
        return true;
    }

    /**
     * Override this function in order to inject an override for whether the model should be reloaded.
     *
     * Useful for unit testing.
     *
     * @return  whether model is permitted to be reloaded in the background.
     */
    @VisibleForTesting
    protected boolean isModelReloadPermitted() {
        return true;
    }

    /**
     * Handle the application upgrading from an old version to a new version.
     *
     * @param oldVersion    previously stored version code of the application, or -1 if none was stored
     * @param newVersion    the current version code of the application
     */
    @SuppressWarnings("EmptyMethod")
    protected void onUpgrade(int oldVersion, int newVersion) {
    }

    /**
     * The result is cached once it has been determined from the base context.
     *
     * @return  whether the application is in debug mode or not
     */
    public boolean isDebug() {
        // Unboxing the null cache throws NullPointerException, which is caught to compute the
        // value on first use.
        try {
            return mIsDebug;
        }
        catch (NullPointerException e) {
            // Initialise debug
            if (getBaseContext() == null) {
                // Before a base context exists the fallback is returned without caching it, so a
                // later call evaluates the build again.
                return DEBUG;
            }
            else {
                mIsDebug = JSAApplicationUtil.isDebugBuild(getBaseContext());
                return mIsDebug;
            }
        }
    }

    /**
     * Initialise properties for proxies.
     */
    private void initialiseDebugProxy() {

        // The proxy is configured only in debug mode, and only when it is enabled and a host is
        // given. The port defaults to 0.
        if (isDebug()) {
            if (!isDebugProxy() || getDebugProxyHost() == null) {
                return;
            }

            //inject proxy configuration
            System.getProperties().put("proxySet", "true");
            // These are JVM-wide system properties, so they affect every connection made in the
            // process.
            System.getProperties().put("proxyHost", getDebugProxyHost());
            System.getProperties().put("proxyPort", Integer.toString(getDebugProxyHostPort()));
        }
    }

    /**
     * Called after the base context has been attached.
     */
    protected void onBaseContextAttached(Context base) {
    }

    /**
     * The Handler used on the UI thread
     *
     * @return UI thread handler
     */
    public final Handler getUiThreadHandler() {
        return mUiThreadHandler;
    }

    /**
     * Provides a yes or no answer to whether the application should use a proxy in debug mode.
     *
     * @return true to turn debugging proxy on false to turn off
     */
    protected boolean isDebugProxy() {
        return false;
    }

    /**
     * Set the debug proxy host.
     *
     * Override to provide a non null value.
     *
     * @return proxy host ex: "www.example.com"
     */
    protected String getDebugProxyHost() {
        return null;
    }

    /**
     * Set the port of the proxy.
     *
     * Override to provide a port number other than the default.
     *
     * @return proxy port
     */
    protected int getDebugProxyHostPort() {
        return 0;
    }
    /**
     * Override this method to inject the opportunity to reload the model when an Activity is created.
     *
     * Only consulted in debug mode when the model reload is permitted. If this method returns true,
     * the model will be reset and reloaded.
     *
     * The Activity that was actually created is sent into this method to allow further filtering based on the
     * Activity.
     *
     * @return  whether the model needs to be reset or not
     */
    @SuppressWarnings("UnusedParameters")
    protected boolean onDebugRegisterActivityCreationReloadModel(Activity activity) {
        return false;
    }

    protected final void addBroadcastReceiver(String action, final Class<? extends JSABackgroundJobIntentService> cls) {
        // Each broadcast of the action starts the given service class.
        addBroadcastReceiver(action, new StartServiceBroadcastReceiver(cls));
    }

    protected final class StartServiceBroadcastReceiver implements JSABroadcastReceiver {

        private final Class<? extends JSABackgroundJobIntentService> mCls;

        public StartServiceBroadcastReceiver(Class<? extends JSABackgroundJobIntentService> cls) {
            mCls = cls;
        }

        @Override
        public void onReceiveBroadcast(String action, Intent intent) {
            JSABackgroundJobIntentService.startService(getApplicationContext(), mCls);
        }
    }

    /**
     * Will add a receiver for broadcasts.
     * Will add the action to the broadcast handler and start handling.
     *
     * @param action      - the action for which receiver listens
     * @param receiver    - the receiver for the broadcast
     */
    protected final synchronized void addBroadcastReceiver(String action, JSABroadcastReceiver receiver) {

        if (mBroadcastHandler == null)
            throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");

        // Receivers are appended in insertion order and duplicates are kept, so a receiver added
        // twice is called twice. startHandling is invoked on every add.
        List<JSABroadcastReceiver> receivers = mBroadcastReceiverMap.get(action);

        if (receivers == null)
            receivers = new ArrayList<>();

        receivers.add(receiver);

        mBroadcastReceiverMap.put(action, receivers);

        mBroadcastHandler.addAction(action);

        mBroadcastHandler.startHandling();
    }

    // Registers the action with the handler only. Broadcasts of it reach onReceiveBroadcast, which
    // returns early when no receivers are mapped.
    protected final void addBroadcastHandlerAction(final String action) {
        if (mBroadcastHandler == null)
            throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");

        mBroadcastHandler.addAction(action);
    }

    // Removes the action from the handler only; receivers already mapped to it stay in the map.
    protected final void removeBroadcastHandlerAction(final String action) {
        if (mBroadcastHandler == null)
            throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");

        mBroadcastHandler.removeAction(action);
    }

    @Override
    public void onReceiveBroadcast(String action, Intent intent) {

        List<JSABroadcastReceiver> receivers = mBroadcastReceiverMap.get(action);

        if (receivers == null || receivers.size() == 0) {
            return;
        }

        // Receivers are called in the order they were added, on the thread that delivers the
        // broadcast.
        for (JSABroadcastReceiver receiver : receivers) {
            receiver.onReceiveBroadcast(action, intent);
        }
    }

    /**
     * Start bridge logging on the broadcast handler for the given provider.
     *
     * @see JSALoggedBroadcastHandler JSALoggedBroadcastHandler
     *
     * @param provider  provider instance
     */
    public final void startBridgeLogging(final JSABroadcastActionProvider provider) {
        if (mBroadcastHandler == null)
            throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");

        mBroadcastHandler.startLogging(provider);
    }

    /**
     * Stop bridge logging on the broadcast handler for the given provider.
     *
     * @param provider  provider instance
     *
     * @see JSALoggedBroadcastHandler JSALoggedBroadcastHandler
     *
     * @return set of actions returned by the broadcast handler
     */
    public final Set<String> stopBridgeLogging(final JSABroadcastActionProvider provider) {
        if (mBroadcastHandler == null)
            throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");

        return mBroadcastHandler.stopLogging(provider);
    }

    // Each load gets its own listener tied to the id that was current when the load started.
    class OnLoadModelIntoListener implements JSAModelBaseSerialize.OnLoadModelIntoListener {

        private final Set<String> mDispatchedEvents = new HashSet<>();
        private final int mLoadId;

        public OnLoadModelIntoListener(int loadId) {
            mLoadId = loadId;
        }

        @Override
        public void onLoadModelIntoException(Exception e, boolean supported) {
            // Exceptions reported as unsupported are not logged.
            if (supported) {
                JSALogUtil.e("error loading model", e, JSAApplication.class, getClass());
            }
        }

        @Override
        public void onLoadModelIntoComplete() {
        }

        /**
         * For example, if load 0 is pending when a debug reload sets the id to 1, this returns
         * false for load 0.
         */
        @Override
        public boolean onLoadModelInto() {
            // Only execute when load id is the same as the last
            return mPermittedBackgroundModelLoadId == mLoadId;
        }

        @Override
        public void addDispatchedEvent(String event) {
            // Backed by a set, so an event dispatched repeatedly is recorded once.
            mDispatchedEvents.add(event);
        }

        @Override
        public Set<String> getDispatchedEvents() {
            return mDispatchedEvents;
        }
    }
}

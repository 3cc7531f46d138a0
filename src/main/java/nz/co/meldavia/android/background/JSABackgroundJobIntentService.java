package nz.co.meldavia.android.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * An IntentService that runs the job created by {@link #createJob()} on its worker thread for each
 * intent it is started with.<br/><br/>
 *
 * Subclasses need a public no-arg constructor, which passes the subclass's simple name to
 * {@link #JSABackgroundJobIntentService(String)}, and an entry in the Manifest.
 */
@SuppressWarnings({"deprecation", "UnusedDeclaration", "unused"})
public abstract class JSABackgroundJobIntentService extends IntentService {

    /** Set once onDestroy ran; read by the job on the worker thread */
    private volatile boolean mStopped;

    /** Handler on the UI thread, handed to the job */
    private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());

    /** Reports the service as stopped once it has been destroyed */
    private final JSAStoppableProcess mProcess = new JSAStoppableProcess() {
        @Override
        public boolean isStopped() {
            return mStopped;
        }
    };

    /**
     * @param name names the worker thread, the subclass's simple name
     */
    public JSABackgroundJobIntentService(String name) {
        super(name);
    }

    /**
     * Starts the given service.
     *
     * @param context   the context to start the service from
     * @param cls       the service class
     */
    public static void startService(Context context, Class<? extends JSABackgroundJobIntentService> cls) {
        context.startService(new Intent(context, cls));
    }

    /**
     * Creates the job run for an intent. Called on the worker thread.
     *
     * @return the job to run
     */
    protected abstract JSABackgroundJob<?> createJob();

    @Override
    protected void onHandleIntent(Intent intent) {
        JSABackgroundJob<?> job = createJob();

        // The intent's extras are the job's parameters; without extras the job gets an empty bundle.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }

        try {
            job.execute(this, bundle, mUiThreadHandler, mProcess);
        } catch (Exception e) {
            job.handleException(this, bundle, e, mUiThreadHandler, mProcess);
        }
    }

    @Override
    public void onDestroy() {
        // Set first, so a job still running sees it is stopped
        mStopped = true;
        super.onDestroy();
    }
}

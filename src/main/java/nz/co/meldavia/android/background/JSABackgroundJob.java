package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * A job executed on a background thread, e.g. by a {@link JSABackgroundJobIntentService}.
 *
 * @param <T> - the type which the {@code execute} function will return
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public interface JSABackgroundJob<T> {

    /**
     * Executes the job.
     *
     * @param context   the context the job runs in
     * @param bundle    the parameters of the job
     * @param handler   a handler on the UI thread
     * @return the result of the job
     * @throws Exception when the job fails
     */
    T execute(Context context, Bundle bundle, Handler handler) throws Exception;

    /**
     * Executes the job.
     *
     * @param context   the context the job runs in
     * @param bundle    the parameters of the job
     * @param handler   a handler on the UI thread
     * @param process   tells whether the process running the job has been stopped
     * @return the result of the job
     * @throws Exception when the job fails
     */
    T execute(Context context, Bundle bundle, Handler handler, JSAStoppableProcess process) throws Exception;

    /**
     * Handles an exception thrown by {@code execute}.
     *
     * @param context   the context the job runs in
     * @param bundle    the parameters of the job
     * @param e         the exception thrown
     * @param handler   a handler on the UI thread
     * @return the result of the job
     */
    T handleException(Context context, Bundle bundle, Exception e, Handler handler);

    /**
     * Handles an exception thrown by {@code execute}.
     *
     * @param context   the context the job runs in
     * @param bundle    the parameters of the job
     * @param e         the exception thrown
     * @param handler   a handler on the UI thread
     * @param process   tells whether the process running the job has been stopped
     * @return the result of the job
     */
    T handleException(Context context, Bundle bundle, Exception e, Handler handler, JSAStoppableProcess process);

    /**
     * A job where the forms without a process delegate to the forms with a process, passing null.
     *
     * @param <T> - the type which the {@code execute} function will return
     */
    abstract class SimpleBackgroundJob<T> implements JSABackgroundJob<T> {

        /**
         * Default constructor.
         */
        public SimpleBackgroundJob() {
        }

        @Override
        public T execute(Context context, Bundle bundle, Handler handler) throws Exception {
            return execute(context, bundle, handler, null);
        }

        @Override
        public T handleException(Context context, Bundle bundle, Exception e, Handler handler) {
            return handleException(context, bundle, e, handler, null);
        }
    }
}

package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Provides a fix point on which a background job is executed along with a parameter being passed.
 * <p/>
 * Extend this abstract class and have the execute implementation do something using the param.
 * The {@link JSAJob} implements static helper functions
 * {@link #buildBundle(android.os.Parcelable)} / {@link #buildBundle(java.io.Serializable)} that can be used to wrap the param up
 * in a bundle so that it is accessible in {@link #execute(Object, JSAStoppableProcess)}.
 *
 * @param <P> - the type of the parameter passed to the {@code execute} function
 * @param <T> - the type which the {@code execute} function will return
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public abstract class JSAJob<P, T> extends JSABackgroundJob.SimpleBackgroundJob<T> {

    /** Key for bundle to get a <b>Serializable</b> */
    private static final String SERIALIZABLE_PARAMS = "serializable_params";
    /** Key for bundle to get a <b>Parcelable</b> */
    private static final String PARCELABLE_PARAMS = "parcelable_params";

    // Stored as given; getContext returns this same reference.
    private final Context mContext;

    /**
     * Constructor to set the context used as the base to this jobs context
     *
     * @param context - the base context for this job
     */
    protected JSAJob(Context context) {
        mContext = context;
    }

    /**
     * Builds a bundle which can be supplied to a background job
     * using the given {@code param} to set into the bundle.  It will be set to the {@link #SERIALIZABLE_PARAMS} key.
     * <p/>
     * Use this function to ensure the bundle has the same key as other uses for the library.
     *
     * @param param - the param to be used from within a background job
     * @return bundle ready to be used with a background job
     */
    @NonNull
    public static <P extends Serializable> Bundle buildBundle(@NonNull P param) {
        // The Serializable and Parcelable overloads use different keys. When both keys are
        // present, the Parcelable value is the one read.
        Bundle bundle = new Bundle();

        bundle.putSerializable(SERIALIZABLE_PARAMS, param);

        return bundle;
    }

    /**
     * Builds a bundle which can be supplied to a background job
     * using the given {@code param} to set into the bundle.  It will be set to the {@link #PARCELABLE_PARAMS} key.
     * <p/>
     * Use this function to ensure the bundle has the same key as other uses for the library.
     *
     * @param param - the param to be used from within a background job
     * @return bundle ready to be used with a background job
     */
    @NonNull
    public static <P extends Parcelable> Bundle buildBundle(@NonNull P param) {
        Bundle bundle = new Bundle();

        bundle.putParcelable(PARCELABLE_PARAMS, param);

        return bundle;
    }

    /**
     * Delegates to {@link #execute(Object, JSAStoppableProcess)} with the param taken from the bundle.
     * This function should not be overridden. {@link JSAJob} provides a fix point on which to hook
     * in a <b>param</b>.
     */
    @Deprecated
    @Override
    @Nullable
    public final T execute(final Context context, final Bundle bundle, final Handler handler) throws Exception {
        // This variant has no process, so execute receives null for it.
        return execute(assertBundleParams(bundle), null);
    }

    /**
     * Delegates to {@link #execute(Object, JSAStoppableProcess)} with the param taken from the bundle.
     * This function should not be overridden. {@link JSAJob} provides a fix point on which to hook
     * in a <b>param</b>.
     */
    @Deprecated
    @Override
    @Nullable
    public final T execute(final Context context, final Bundle bundle, final Handler handler, final JSAStoppableProcess process) throws Exception {
        return execute(assertBundleParams(bundle), process);
    }

    /**
     * Re-throws the exception provided wrapped in a {@link RuntimeException}.
     * This function should not be overridden.
     */
    @Deprecated
    @Override
    public final T handleException(Context context, Bundle bundle, Exception e, Handler broadcastHandler) {
        // Never returns; any exception from a job surfaces wrapped in RuntimeException.
        throw new RuntimeException(e);
    }

    /**
     * Re-throws the exception provided wrapped in a {@link RuntimeException}.
     * This function should not be overridden.
     */
    @Deprecated
    @Override
    public final T handleException(Context context, Bundle bundle, Exception e, Handler broadcastHandler, JSAStoppableProcess process) {
        throw new RuntimeException(e);
    }

    /**
     * @param params - parameter to calculate upon within a background thread
     * @return a value reflective of the calculation
     * null can be returned if required
     */
    @Nullable
    public abstract T execute(P params, @Nullable JSAStoppableProcess process) throws Exception;

    /**
     * @return the base context for this job
     */
    @NonNull
    protected Context getContext() {
        return mContext;
    }

    /**
     * Determines whether the param is required or not.
     * When returning true then an exception will be thrown if no param is supplied.
     *
     * @return whether the param is required or not
     */
    protected boolean isParamsRequired() {
        return true;
    }

    /**
     * Safe guard to ensure a param is supplied if it is required
     *
     * @param params to be validated
     *
     * @see {@link JSAJob#isParamsRequired()}
     *
     * @throws java.lang.IllegalStateException     - thrown when the param is required but is null
     */
    public void assertParams(@Nullable P params) throws IllegalStateException {
        assertParams(params, null);
    }

    /**
     * Safe guard to ensure a param is supplied if it is required
     *
     * @param params to be validated
     * @param message appended to the exception message
     *
     * @see {@link JSAJob#isParamsRequired()}
     *
     * @throws java.lang.IllegalStateException     - thrown when the param is required but is null
     */
    public void assertParams(@Nullable P params, @Nullable String message) throws IllegalStateException {
        // Throws only when the params are null and the job requires them; a job that does not
        // require them gets null passed through.
        if (params == null && isParamsRequired()) {
            throw new IllegalStateException("The " + getClass() + " requires parameters for execution. " +
                    "Either supply the parameters to the job or update the {@link #isParamsRequired()} method in the job to reflect that " +
                    "no parameters are required. " + (message == null ? "" : message));
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private P assertBundleParams(@Nullable Bundle bundle) {

        // Built once so that both the missing-bundle check and the missing-key check report the
        // same context.
        String message = bundle != null ? "The given bundle: " + bundle + " did not contain the parameters" : "No bundle was provided";

        if (bundle == null && isParamsRequired()) {
            assertParams(null, message);
        }

        // Reached with a null bundle only when params are not required.
        if (bundle == null) return null;

        Object params;

        // Checked first, so a Parcelable param wins over a Serializable one. A key present with a
        // null value still yields null.
        if (bundle.containsKey(PARCELABLE_PARAMS)) {
            params = bundle.getParcelable(PARCELABLE_PARAMS);
        }
        else if (bundle.containsKey(SERIALIZABLE_PARAMS)) {
            params = bundle.getSerializable(SERIALIZABLE_PARAMS);
        }
        else {
            params = null;
        }

        if (params == null && isParamsRequired()) {
            assertParams(null, message);
        }

        // The cast is unchecked. A value of the wrong type fails with ClassCastException only
        // where execute uses it as P.
        return (P) params;
    }
}

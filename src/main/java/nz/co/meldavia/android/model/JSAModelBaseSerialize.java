package nz.co.meldavia.android.model;

import android.support.annotation.Nullable;

import java.util.Set;

/**
 * Base of a model that loads what it keeps (e.g. from a database) in the background.
 * Persistent data is what a model keeps between starts.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public abstract class JSAModelBaseSerialize {

    /**
     * Follows a load of the model in the background.
     */
    public interface OnLoadModelIntoListener {

        /**
         * Called when the load failed.
         *
         * @param e         the exception thrown by the load
         * @param supported whether the exception is one the load supports reporting
         */
        void onLoadModelIntoException(Exception e, boolean supported);

        /**
         * Called last, when the load has ended, successfully or not.
         */
        void onLoadModelIntoComplete();

        /**
         * Called once the data has been read, while the model is locked.
         *
         * @return true to apply the loaded data to the model
         */
        boolean onLoadModelInto();

        /**
         * Called for each event the model dispatches while the loaded data is applied.
         *
         * @param event the name of the event
         */
        void addDispatchedEvent(String event);

        /**
         * @return the events dispatched while the loaded data was applied
         */
        Set<String> getDispatchedEvents();
    }

    /**
     * Runs on the model's background thread. Reads what the model keeps (e.g. the database) and
     * returns the Runnable that applies it to the model.
     *
     * @return the Runnable applying the loaded data to the model
     * @throws Exception when the data cannot be read
     */
    protected abstract Runnable loadModel() throws Exception;

    /**
     * Resets the persistent data behind the given events. Does nothing unless overridden.
     *
     * @param eventNames the events whose data is reset; null means all
     */
    @SuppressWarnings("EmptyMethod")
    protected void onResetPersistentData(@Nullable Set<String> eventNames) {
    }
}

package nz.co.meldavia.android.model;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * A model holding the application's state.<br/><br/>
 *
 * Listeners registered with the model receive a {@link JSAPropertyChangeEvent} on the UI thread for
 * each event the model dispatches. Background work, such as loading the model, runs in order on
 * the model's own background thread.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public abstract class JSAModel extends JSAModelBaseSerialize {

    /** Listeners receiving the events on the UI thread */
    private final JSACompositeEventListener<JSAPropertyChangeEvent> mEventListener = new JSACompositeEventListener<>();

    /** Listeners told of each event as it is dispatched */
    private final List<EventDispatchListener> mEventDispatchListeners = new CopyOnWriteArrayList<>();

    /** The load whose loaded data is being applied on the current thread, if any */
    private final ThreadLocal<OnLoadModelIntoListener> mApplyingLoadListener = new ThreadLocal<>();

    /** Handler on the UI thread */
    private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());

    /** Runs the background work in order on one daemon thread */
    private final ExecutorService mBackgroundExecutor;

    /**
     * Default constructor.
     */
    public JSAModel() {
        final String threadName = getClass().getSimpleName() + " background";

        mBackgroundExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, threadName);
                // Does not keep the process alive
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Registers a listener for the model's events, received on the UI thread.
     *
     * @param listener the listener
     * @return false when the listener was already registered
     */
    public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return mEventListener.registerListener(listener);
    }

    /**
     * Unregisters a listener for the model's events.
     *
     * @param listener the listener
     * @return false when the listener was not registered
     */
    public boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return mEventListener.unregisterListener(listener);
    }

    /**
     * Dispatches an event: tells each event dispatch listener (on this thread), reports it to the
     * load whose data is being applied on this thread, then hands a {@link JSAPropertyChangeEvent}
     * to the registered listeners on the UI thread.
     *
     * @param eventName the name of the event
     */
    protected void dispatchEvent(String eventName) {
        for (EventDispatchListener listener : mEventDispatchListeners) {
            listener.onEventDispatched(eventName);
        }

        OnLoadModelIntoListener loadListener = mApplyingLoadListener.get();
        if (loadListener != null) {
            loadListener.addDispatchedEvent(eventName);
        }

        final JSAPropertyChangeEvent event = new JSAPropertyChangeEvent(eventName);

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            mEventListener.onEvent(event);
        } else {
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventListener.onEvent(event);
                }
            });
        }
    }

    /**
     * Queues the runnable on the model's background thread, after the work already queued.
     */
    private void runOnBackgroundThread(Runnable runnable) {
        mBackgroundExecutor.execute(runnable);
    }

    /**
     * Queues a load of the model on the background thread. The data is read by {@link #loadModel()},
     * then applied while the model is locked if the listener permits it.
     */
    private void loadModelIntoBackground(final OnLoadModelIntoListener listener) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Runnable apply = loadModel();

                    synchronized (JSAModel.this) {
                        if (listener.onLoadModelInto()) {
                            // Events dispatched while applying are reported to this load
                            mApplyingLoadListener.set(listener);
                            try {
                                apply.run();
                            } finally {
                                mApplyingLoadListener.remove();
                            }
                        }
                    }
                } catch (Exception e) {
                    listener.onLoadModelIntoException(e, true);
                } finally {
                    listener.onLoadModelIntoComplete();
                }
            }
        });
    }

    /**
     * Told of each event as the model dispatches it, on the dispatching thread.
     */
    public interface EventDispatchListener {

        /**
         * @param eventName the name of the event dispatched
         */
        void onEventDispatched(String eventName);
    }

    /**
     * Records the names of the events dispatched. Thread safe.
     */
    public static class SimpleEventDispatchListener implements EventDispatchListener {

        private final Set<String> mDispatchedEvents = new HashSet<>();

        @Override
        public void onEventDispatched(String eventName) {
            synchronized (mDispatchedEvents) {
                mDispatchedEvents.add(eventName);
            }
        }

        /**
         * @return a copy of the names of the events dispatched so far
         */
        public Set<String> getDispatchedEvents() {
            synchronized (mDispatchedEvents) {
                return new HashSet<>(mDispatchedEvents);
            }
        }
    }

    /**
     * The Trojan provides access to the model's private calls for the library, e.g.
     * {@link nz.co.meldavia.android.app.JSAApplication}.
     */
    public static class Trojan {

        /**
         * Adds a listener told of each event the model dispatches.
         *
         * @param model     the model
         * @param listener  the listener
         */
        public static void registerEventDispatchListener(JSAModel model, EventDispatchListener listener) {
            model.mEventDispatchListeners.add(listener);
        }

        /**
         * Queues a load of the model on its background thread.
         *
         * @param model     the model
         * @param listener  follows the load and decides whether it is applied
         */
        public static void loadModelIntoBackground(JSAModel model, JSAModelBaseSerialize.OnLoadModelIntoListener listener) {
            model.loadModelIntoBackground(listener);
        }

        /**
         * Queues the runnable on the model's background thread.
         *
         * @param model     the model
         * @param runnable  the work to run
         */
        public static void runOnBackgroundThread(JSAModel model, Runnable runnable) {
            model.runOnBackgroundThread(runnable);
        }

        /**
         * Resets all of the model's persistent data, on the calling thread.
         *
         * @param model the model
         */
        public static void resetPersistentData(JSAModel model) {
            model.onResetPersistentData(null);
        }

        /**
         * Resets the model's persistent data behind the given events, on the calling thread.
         *
         * @param model         the model
         * @param eventNames    the events whose data is reset
         */
        public static void resetPersistentData(JSAModel model, Set<String> eventNames) {
            model.onResetPersistentData(eventNames);
        }
    }
}

package nz.co.meldavia.android.event;

import java.util.ArrayList;
import java.util.List;

/**
 * An event listener that hands each event on to the listeners registered with it, in the order
 * they were registered. It is thread safe.
 *
 * @param <E> - the type of the event
 */
@SuppressWarnings("unused")
public class JSACompositeEventListener<E> implements JSAOnEventListener<E>, JSAICompositeEventListener<E> {

    /** Registered listeners in registration order; guarded by itself */
    private final List<Registration<E>> mRegistrations = new ArrayList<>();

    @Override
    public void onEvent(E event) {
        List<Registration<E>> registrations;

        // Iterate over a copy, so listeners can register or unregister while the event is handed on.
        synchronized (mRegistrations) {
            registrations = new ArrayList<>(mRegistrations);
        }

        for (Registration<E> registration : registrations) {
            if (registration.mSingleUse) {
                // A single-use listener is dropped before its first event. If it is already gone
                // (unregistered, or used by another event) it is skipped.
                synchronized (mRegistrations) {
                    if (!mRegistrations.remove(registration)) {
                        continue;
                    }
                }
            }

            registration.mListener.onEvent(event);
        }
    }

    @Override
    public boolean isListenerRegistered(JSAOnEventListener<E> listener) {
        synchronized (mRegistrations) {
            return indexOf(listener) != -1;
        }
    }

    @Override
    public boolean registerListener(JSAOnEventListener<E> listener) {
        return registerListener(listener, false);
    }

    @Override
    public boolean registerListener(JSAOnEventListener<E> listener, boolean singleUse) {
        synchronized (mRegistrations) {
            if (indexOf(listener) != -1) {
                return false;
            }

            mRegistrations.add(new Registration<>(listener, singleUse));
            return true;
        }
    }

    @Override
    public boolean unregisterListener(JSAOnEventListener<E> listener) {
        synchronized (mRegistrations) {
            int index = indexOf(listener);

            if (index == -1) {
                return false;
            }

            mRegistrations.remove(index);
            return true;
        }
    }

    /**
     * Must be called while holding the lock on the registrations.
     *
     * @return the index of the listener's registration, or -1 when it is not registered
     */
    private int indexOf(JSAOnEventListener<E> listener) {
        for (int i = 0; i < mRegistrations.size(); i++) {
            if (mRegistrations.get(i).mListener.equals(listener)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A registered listener and whether it is used once only.
     * Compared by identity, so removing one registration never removes another.
     */
    private static class Registration<E> {

        private final JSAOnEventListener<E> mListener;
        private final boolean mSingleUse;

        private Registration(JSAOnEventListener<E> listener, boolean singleUse) {
            mListener = listener;
            mSingleUse = singleUse;
        }
    }
}

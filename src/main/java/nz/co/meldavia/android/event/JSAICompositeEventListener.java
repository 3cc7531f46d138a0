package nz.co.meldavia.android.event;

/**
 * Something that listeners can be registered with to receive events of a given type.
 *
 * @param <E> - the type of the event
 */
public interface JSAICompositeEventListener<E> {

    /**
     * @param listener the listener to look for
     * @return true when the listener is registered
     */
    boolean isListenerRegistered(JSAOnEventListener<E> listener);

    /**
     * Registers a listener that receives every event until it is unregistered.
     *
     * @param listener the listener to register
     * @return false when the listener was already registered
     */
    boolean registerListener(JSAOnEventListener<E> listener);

    /**
     * Registers a listener.
     *
     * @param listener  the listener to register
     * @param singleUse true to drop the listener after it received its first event
     * @return false when the listener was already registered
     */
    boolean registerListener(JSAOnEventListener<E> listener, boolean singleUse);

    /**
     * Unregisters a listener.
     *
     * @param listener the listener to unregister
     * @return false when the listener was not registered
     */
    boolean unregisterListener(JSAOnEventListener<E> listener);
}

package nz.co.meldavia.android.event;

/**
 * Listener for events of a given type.
 *
 * @param <E> - the type of the event
 */
public interface JSAOnEventListener<E> {

    /**
     * Called when an event occurs.
     *
     * @param event the event that occurred
     */
    void onEvent(E event);
}

package nz.co.meldavia.android.event.events;

/**
 * Base class of the events handed to {@link nz.co.meldavia.android.event.JSAOnEventListener}s.
 */
public abstract class JSAEvent {

    /**
     * Default constructor.
     */
    public JSAEvent() {
    }
}

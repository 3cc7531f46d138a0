package nz.co.meldavia.android.event.events;

/**
 * Event telling that a named property has changed.
 */
public class JSAPropertyChangeEvent extends JSAEvent {

    /** Name of the property that changed */
    private final String mPropertyName;

    /**
     * @param propertyName the name of the property that changed
     */
    public JSAPropertyChangeEvent(String propertyName) {
        mPropertyName = propertyName;
    }

    /**
     * @return the name of the property that changed
     */
    public String getPropertyName() {
        return mPropertyName;
    }
}

package nz.co.meldavia.android.broadcast;

import java.util.Set;

/**
 * Provides the broadcast actions something listens for.
 */
public interface JSABroadcastActionProvider {

    /**
     * @return the broadcast actions
     */
    Set<String> getActions();
}

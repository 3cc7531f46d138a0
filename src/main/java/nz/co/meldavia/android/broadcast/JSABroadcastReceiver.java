package nz.co.meldavia.android.broadcast;

import android.content.Intent;

/**
 * Receives the broadcasts handled by a {@link JSABroadcastHandler}.
 */
public interface JSABroadcastReceiver {

    /**
     * Called on the UI thread when a broadcast is received.
     *
     * @param action    the action of the broadcast
     * @param intent    the broadcast intent
     */
    void onReceiveBroadcast(String action, Intent intent);
}

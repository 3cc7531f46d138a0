package nz.co.meldavia.android.broadcast;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@link JSABroadcastHandler} that can also log broadcasts for other providers, e.g. while a
 * fragment is stopped and not listening itself.<br/><br/>
 *
 * Between {@link #startLogging(JSABroadcastActionProvider)} and {@link #stopLogging(JSABroadcastActionProvider)}
 * it also listens for the provider's actions and records which of them were broadcast.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class JSALoggedBroadcastHandler extends JSABroadcastHandler {

    /** Actions broadcast for each provider being logged */
    private final Map<JSABroadcastActionProvider, Set<String>> mLoggedActions = new HashMap<>();

    /**
     * @param context   the context the receiver is registered with
     * @param receiver  receives every broadcast this handler listens for
     */
    public JSALoggedBroadcastHandler(Context context, JSABroadcastReceiver receiver) {
        super(context, receiver);
    }

    /**
     * Start logging the broadcasts of the provider's actions. The handler listens for them from
     * now on, starting to handle if it was not.
     *
     * @param provider  provider whose actions are logged
     */
    public void startLogging(JSABroadcastActionProvider provider) {
        mLoggedActions.put(provider, new HashSet<String>());

        for (String action : provider.getActions()) {
            addAction(action);
        }

        startHandling();
    }

    /**
     * Stop logging for the provider.
     *
     * @param provider  provider whose actions were logged
     * @return the provider's actions broadcast since logging started; empty when none were or
     *         logging never started
     */
    public Set<String> stopLogging(JSABroadcastActionProvider provider) {
        Set<String> logged = mLoggedActions.remove(provider);

        return logged != null ? logged : new HashSet<String>();
    }

    @Override
    protected void handleBroadcast(String action, Intent intent) {
        for (Map.Entry<JSABroadcastActionProvider, Set<String>> entry : mLoggedActions.entrySet()) {
            if (entry.getKey().getActions().contains(action)) {
                entry.getValue().add(action);
            }
        }

        super.handleBroadcast(action, intent);
    }
}

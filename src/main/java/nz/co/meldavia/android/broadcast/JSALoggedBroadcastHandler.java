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
 * it also listens for the provider's actions, starting to handle if it was not, and records which
 * of them were broadcast. Only its own actions are handed on to its receiver.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class JSALoggedBroadcastHandler extends JSABroadcastHandler {

    /** Actions added through {@link #addAction(String)} */
    private final Set<String> mOwnActions = new HashSet<>();

    /** Actions of each provider being logged, as they were when logging started */
    private final Map<JSABroadcastActionProvider, Set<String>> mLoggingActions = new HashMap<>();

    /** Actions broadcast for each provider being logged */
    private final Map<JSABroadcastActionProvider, Set<String>> mLoggedActions = new HashMap<>();

    /** Whether handling has been started */
    private boolean mHandling;

    /** Whether handling was started only for logging */
    private boolean mHandlingForLogging;

    /**
     * @param context   the context the receiver is registered with
     * @param receiver  receives the broadcasts of this handler's own actions
     */
    public JSALoggedBroadcastHandler(Context context, JSABroadcastReceiver receiver) {
        super(context, receiver);
    }

    @Override
    public void addAction(String action) {
        mOwnActions.add(action);
        super.addAction(action);
    }

    @Override
    public void removeAction(String action) {
        mOwnActions.remove(action);

        // Keep listening while a provider still logs the action
        if (!isLoggingAction(action)) {
            super.removeAction(action);
        }
    }

    @Override
    public void startHandling() {
        mHandling = true;
        mHandlingForLogging = false;
        super.startHandling();
    }

    @Override
    public void stopHandling() {
        mHandling = false;
        mHandlingForLogging = false;
        super.stopHandling();
    }

    /**
     * @return a copy of this handler's own actions, without the ones only listened for logging
     */
    @Override
    public Set<String> getActions() {
        return new HashSet<>(mOwnActions);
    }

    /**
     * Starts recording which of the provider's actions are broadcast, listening for them until
     * {@link #stopLogging(JSABroadcastActionProvider)}.
     *
     * @param provider the provider whose actions are logged
     */
    public void startLogging(JSABroadcastActionProvider provider) {
        Set<String> actions = new HashSet<>(provider.getActions());

        mLoggingActions.put(provider, actions);
        mLoggedActions.put(provider, new HashSet<String>());

        for (String action : actions) {
            super.addAction(action);
        }

        if (!mHandling) {
            super.startHandling();
            mHandling = true;
            mHandlingForLogging = true;
        }
    }

    /**
     * Stops logging for the provider, and stops listening for its actions unless they are this
     * handler's own or still logged for another provider.
     *
     * @param provider the provider whose actions were logged
     * @return the provider's actions broadcast since logging started; empty when there were none or
     * logging was not started
     */
    public Set<String> stopLogging(JSABroadcastActionProvider provider) {
        Set<String> actions = mLoggingActions.remove(provider);
        Set<String> logged = mLoggedActions.remove(provider);

        if (actions != null) {
            for (String action : actions) {
                if (!mOwnActions.contains(action) && !isLoggingAction(action)) {
                    super.removeAction(action);
                }
            }
        }

        // Handling that only logging started ends with the last logging
        if (mHandlingForLogging && mLoggingActions.isEmpty()) {
            super.stopHandling();
            mHandling = false;
            mHandlingForLogging = false;
        }

        return logged != null ? logged : new HashSet<String>();
    }

    /**
     * Records the action for each provider logging it, then hands it to the receiver when it is one
     * of this handler's own actions.
     */
    @Override
    protected void handleBroadcast(String action, Intent intent) {
        for (Map.Entry<JSABroadcastActionProvider, Set<String>> entry : mLoggingActions.entrySet()) {
            if (entry.getValue().contains(action)) {
                mLoggedActions.get(entry.getKey()).add(action);
            }
        }

        if (mOwnActions.contains(action)) {
            super.handleBroadcast(action, intent);
        }
    }

    /**
     * @return true when a provider being logged has the action
     */
    private boolean isLoggingAction(String action) {
        for (Set<String> actions : mLoggingActions.values()) {
            if (actions.contains(action)) {
                return true;
            }
        }
        return false;
    }
}

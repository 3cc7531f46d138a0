package nz.co.meldavia.android.broadcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * Listens for broadcasts of a set of actions sent inside the app, and hands each one received to a
 * {@link JSABroadcastReceiver}.<br/><br/>
 *
 * Add the actions with {@link #addAction(String)}, then call {@link #startHandling()}; while handling,
 * adding or removing an action updates what is listened for. Call {@link #stopHandling()} when done.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class JSABroadcastHandler implements JSABroadcastActionProvider {

    private final Context mContext;
    private final JSABroadcastReceiver mReceiver;

    /** Actions listened for */
    private final Set<String> mActions = new HashSet<>();

    /** Whether the android receiver is registered */
    private boolean mHandling;

    /** The android receiver registered with the context while handling */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent.getAction(), intent);
        }
    };

    /**
     * @param context   the context the receiver is registered with
     * @param receiver  receives the broadcasts handled
     */
    public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver) {
        mContext = context;
        mReceiver = receiver;
    }

    /**
     * Adds an action to listen for.
     *
     * @param action the action
     */
    public void addAction(String action) {
        if (mActions.add(action) && mHandling) {
            register();
        }
    }

    /**
     * Removes an action listened for.
     *
     * @param action the action
     */
    public void removeAction(String action) {
        if (mActions.remove(action) && mHandling) {
            register();
        }
    }

    /**
     * Starts listening for the current actions. If already handling, the receiver is registered again.
     */
    public void startHandling() {
        register();
    }

    /**
     * Stops listening for broadcasts.
     */
    public void stopHandling() {
        unregister();
    }

    /**
     * @return a copy of the actions listened for
     */
    @Override
    public Set<String> getActions() {
        return new HashSet<>(mActions);
    }

    /**
     * Called on the UI thread for each broadcast received; hands it to the receiver.
     *
     * @param action    the action of the broadcast
     * @param intent    the broadcast intent
     */
    protected void handleBroadcast(String action, Intent intent) {
        mReceiver.onReceiveBroadcast(action, intent);
    }

    /**
     * Registers the android receiver for the current actions, unregistering it first when handling.
     * It is not exported, so only broadcasts from inside the app are received.
     */
    @SuppressLint({"UnspecifiedRegisterReceiverFlag", "WrongConstant"})
    private void register() {
        unregister();

        IntentFilter filter = new IntentFilter();
        for (String action : mActions) {
            filter.addAction(action);
        }

        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mBroadcastReceiver, filter);
        }

        mHandling = true;
    }

    /**
     * Unregisters the android receiver when handling.
     */
    private void unregister() {
        if (mHandling) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mHandling = false;
        }
    }
}

package nz.co.meldavia.android.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Sends broadcasts that stay inside the app.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class JSABroadcastSender {

    /**
     * Sends a broadcast of the action to the app's own package only.
     *
     * @param context   the context to send from
     * @param action    the action to broadcast
     */
    public static void sendBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}

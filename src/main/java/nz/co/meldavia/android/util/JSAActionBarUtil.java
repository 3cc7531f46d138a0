package nz.co.meldavia.android.util;

import android.content.Context;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

/**
 * Helpers for the ActionBar.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class JSAActionBarUtil {

    /**
     * Forces the ActionBar overflow icon to show on devices with a hardware menu key, by telling
     * ViewConfiguration that there is no permanent menu key. Failures are logged.
     *
     * @param context the context whose ViewConfiguration is changed
     */
    public static void forceActionBarOverflow(Context context) {
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            JSALogUtil.e("unable to force the action bar overflow", e, JSAActionBarUtil.class);
        }
    }
}

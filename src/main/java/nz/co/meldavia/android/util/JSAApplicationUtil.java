package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Helpers for the application's package.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class JSAApplicationUtil {

    /**
     * @param context the application's context
     * @return the version code of the application, or -1 when its package is not found
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * @param context the application's context
     * @return true when the application is built as debuggable
     */
    public static boolean isDebugBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}

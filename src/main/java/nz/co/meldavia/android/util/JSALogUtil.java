package nz.co.meldavia.android.util;

import android.util.Log;

/**
 * Logging helpers that write to {@link android.util.Log}, with the tag "JSA" unless one is given.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class JSALogUtil {

    private static final String TAG = "JSA";

    /**
     * Logs an error message.
     *
     * @param msg the message
     */
    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Logs an error message with its exception. The simple names of the given classes prefix the
     * message, e.g. "JSAApplication, OnLoadModelIntoListener: error loading model".
     *
     * @param msg       the message
     * @param e         the exception
     * @param classes   the classes reporting the error
     */
    public static void e(String msg, Exception e, Class<?>... classes) {
        StringBuilder sb = new StringBuilder();

        for (Class<?> cls : classes) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(cls.getSimpleName());
        }

        if (sb.length() > 0) {
            sb.append(": ");
        }

        sb.append(msg);

        Log.e(TAG, sb.toString(), e);
    }

    /**
     * Logs an info message.
     *
     * @param msg the message
     */
    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Logs an info message with the given tag.
     *
     * @param msg the message
     * @param tag the tag to log with
     */
    public static void i(String msg, String tag) {
        Log.i(tag, msg);
    }

    /**
     * Logs "Class.method" of the calling method at debug level.
     */
    public static void currentMethod() {
        Log.d(TAG, callerName());
    }

    /**
     * Logs "Class.method - msg" of the calling method at debug level.
     *
     * @param msg the message appended to the method
     */
    public static void currentMethod(String msg) {
        Log.d(TAG, callerName() + " - " + msg);
    }

    /**
     * @return "Class.method" of the first frame on the stack outside this class
     */
    private static String callerName() {
        StackTraceElement[] stack = new Throwable().getStackTrace();

        for (StackTraceElement element : stack) {
            String className = element.getClassName();

            if (!className.equals(JSALogUtil.class.getName())) {
                // Drop the package, keeping nested class names, e.g. "JSAApplication$Trojan"
                String simpleName = className.substring(className.lastIndexOf('.') + 1);
                return simpleName + "." + element.getMethodName();
            }
        }

        return "unknown";
    }
}

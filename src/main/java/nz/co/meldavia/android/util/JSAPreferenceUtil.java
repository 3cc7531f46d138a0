package nz.co.meldavia.android.util;

import android.content.SharedPreferences;

/**
 * Helpers for shared preferences.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class JSAPreferenceUtil {

    /**
     * Writes an int to shared preferences when run, e.g. on a background thread.
     */
    public static class WriteSharedPreferenceRunable implements Runnable {

        private final SharedPreferences mSharedPreferences;
        private final String mKey;
        private final int mValue;

        /**
         * @param sharedPreferences the preferences to write to
         * @param key               the key to write
         * @param value             the value to write
         */
        public WriteSharedPreferenceRunable(SharedPreferences sharedPreferences, String key, int value) {
            mSharedPreferences = sharedPreferences;
            mKey = key;
            mValue = value;
        }

        @Override
        public void run() {
            // commit writes synchronously, which is fine off the UI thread
            mSharedPreferences.edit().putInt(mKey, mValue).commit();
        }
    }
}

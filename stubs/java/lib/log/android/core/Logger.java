package lib.log.android.core;

import android.util.Log;

/**
 * Stand-in for the app's logging library, which is not here: it writes to Android's log.
 */
public final class Logger {

    private static final String TAG = "tao_ke";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}

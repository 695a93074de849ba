/*
 * Stand-in for the small logging library (package "log") that robowebs' WebSocketClientManager
 * logs through; it is not served by any registry. It writes to Android's log.
 */
package log;

import android.util.Log;

public class Logger {

    private static final String TAG = "robowebs";

    public static void debug(String format, Object... args) {
        Log.d(TAG, args.length == 0 ? String.valueOf(format) : String.format(format, args));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(Throwable throwable, String format, Object... args) {
        Log.e(TAG, args.length == 0 ? format : String.format(format, args), throwable);
    }
}

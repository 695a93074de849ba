/*
 * Logging wrappers that write under one fixed tag; String.valueOf makes a null message log as
 * "null" instead of throwing. The file also holds a check for work on the main thread and a dump
 * of logcat into the app's log.
 */
package com.cydeno.flipsi.utils;

import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogUtils {

    private static final String TAG = "Flipsi";

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logDebug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /** Reports work done on the main thread that belongs on a worker; throws when asked to. */
    public static void assertNotOnMainThread(String where, boolean shouldThrow) {
        // A thread without a Looper is never the main thread, so it passes without a warning.
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            if (shouldThrow) {
                throw new IllegalStateException(where + " runs on the main thread");
            }
            // This warning is reached only when shouldThrow is false, because the throw leaves the
            // method first.
            Log.w(TAG, where + " runs on the main thread");
        }
    }

    /** Copies this process's logcat into the app's log. */
    public static void dumpLogcat() {
        try {
            // With -d, logcat prints the current buffer and exits, so reading ends when its output
            // closes.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is logged again under this class's tag at info level.
                log(line);
            }
            reader.close();
        } catch (IOException e) {
            logError("dumpLogcat " + e);
        }
    }
}

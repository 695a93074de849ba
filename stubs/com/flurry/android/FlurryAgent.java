// Stand-in for the Flurry Analytics SDK's FlurryAgent (com.flurry.android, not served by any
// registry). Analytics calls are accepted and dropped so that the app's code runs without Flurry.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, boolean timed) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static void onError(String errorId, String message, Throwable exception) {
    }

    public static void onError(String errorId, String message, String errorClass) {
    }

    public static void setUserId(String userId) {
    }

    public static void setLocation(float latitude, float longitude) {
    }
}

/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent). The versions served
 * lack onStartSession(Context, String) and onPageView(), which HoneyFlurryAgent calls, and the
 * analytics service is out of reach. It holds only the members the app calls and writes each
 * call to the log under the tag "FlurryAgent"; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession");
    }

    public static void onPageView() {
        Log.i(TAG, "onPageView");
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        Log.i(TAG, "logEvent " + eventName + " " + parameters + (timed ? " timed" : ""));
    }

    public static void endTimedEvent(String eventName) {
        Log.i(TAG, "endTimedEvent " + eventName);
    }

    public static void endTimedEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "endTimedEvent " + eventName + " " + parameters);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.i(TAG, "onError " + errorId + " " + message + " " + errorClass);
    }

    public static void onError(String errorId, String message, Throwable exception) {
        Log.i(TAG, "onError " + errorId + " " + message + " " + exception);
    }
}

/*
 * Both overloads write one info line under a fixed tag; the second appends key=value after the
 * event name.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * Analytics events. They are written to the log only.
 */
public class EventLogger {
    private static final String TAG = "EventLogger";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, String key, String value) {
        Log.i(TAG, event + " " + key + "=" + value);
    }
}

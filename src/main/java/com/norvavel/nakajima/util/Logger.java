/*
 * Sends each debug message to Logcat under the one tag nakajima.
 */
package com.norvavel.nakajima.util;

import android.util.Log;

/**
 * The app's log call.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String message) {
        Log.d("nakajima", message);
    }
}

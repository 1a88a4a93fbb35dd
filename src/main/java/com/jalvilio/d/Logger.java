/*
 * Writes each message to logcat at debug level under a single tag.
 */
package com.jalvilio.d;

import android.util.Log;

public class Logger {
    public static void log(String message) {
        Log.d("JalviLio", message);
    }
}

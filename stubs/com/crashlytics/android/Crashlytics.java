package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics (no registry serves it): what it is given goes to the log.
 */
public class Crashlytics {

    public static void log(int priority, String tag, String message) {
        Log.println(priority < Log.VERBOSE ? Log.INFO : priority, tag, message);
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}

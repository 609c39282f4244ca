/*
 * Stand-in for the Bugfender remote logging SDK (the served 0.8.4 lacks enableCrashReporting):
 * log calls go to android.util.Log, the set-up calls do nothing.
 */
package com.bugfender.sdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class Bugfender {

    /**
     * Empty here, though the SDK starts remote logging.
     */
    public static void init(Context context, String appKey, boolean debug) {
    }

    public static void enableCrashReporting() {
    }

    public static void enableUIEventLogging(Application application) {
    }

    public static void enableLogcatLogging() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}

/*
 * Stand-in for the Adjust attribution SDK (not rebuilt): there is no attribution server, so it only logs (tag
 * "Adjust") the environment it was started in and, at the verbose level, each resume and pause it is told of.
 */
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {

    private static final String TAG = "Adjust";
    private static AdjustConfig config;

    private Adjust() {
    }

    public static void onCreate(final AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "started in the " + adjustConfig.environment + " environment");
    }

    public static void onResume() {
        if (config != null && config.logLevel == LogLevel.VERBOSE) {
            Log.v(TAG, "session resumed");
        }
    }

    public static void onPause() {
        if (config != null && config.logLevel == LogLevel.VERBOSE) {
            Log.v(TAG, "session paused");
        }
    }
}

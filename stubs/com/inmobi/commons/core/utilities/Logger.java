/*
 * Stand-in for the InMobi SDK's log helper com.inmobi.commons.core.utilities.Logger: messages at a level,
 * written to the Android log.
 */
package com.inmobi.commons.core.utilities;

import android.util.Log;

public class Logger {
    public enum InternalLogLevel {
        ERROR, DEBUG, INTERNAL
    }

    public static void a(InternalLogLevel level, String tag, String message) {
        Log.println(level == InternalLogLevel.ERROR ? Log.ERROR : Log.DEBUG, tag, message);
    }
}

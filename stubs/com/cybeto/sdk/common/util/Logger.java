/*
 * Stand-in for the Bee7 SDK's log helper com.cybeto.sdk.common.util.Logger: MessageFormat-style messages
 * ({0}, {1}) written to the Android log.
 */
package com.cybeto.sdk.common.util;

import android.util.Log;

import java.text.MessageFormat;

public class Logger {
    public static boolean isDebugLevel() {
        return Log.isLoggable("Bee7", Log.DEBUG);
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, args.length == 0 ? format : MessageFormat.format(format, args));
    }

    public static void warn(String tag, Throwable t, String format, Object... args) {
        Log.w(tag, args.length == 0 ? format : MessageFormat.format(format, args), t);
    }
}

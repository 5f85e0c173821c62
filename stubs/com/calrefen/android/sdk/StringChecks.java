/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): string helpers.
 */
package com.calrefen.android.sdk;

public class StringChecks {
    private static final int LOG_LENGTH = 100;

    /** Not null and not blank. */
    public static boolean isValid(String s) {
        return s != null && s.trim().length() > 0;
    }

    /** Cut to 100 characters for a log line. */
    public static String trimForLog(String s) {
        return s == null || s.length() <= LOG_LENGTH ? s : s.substring(0, LOG_LENGTH) + "...";
    }
}

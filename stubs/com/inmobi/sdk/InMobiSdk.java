/*
 * Stand-in for the InMobi SDK's entry point: starting it with the account id, and its log level. The
 * stand-in ads need nothing from it and log nothing, so both take their input and do no more.
 */
package com.inmobi.sdk;

import android.content.Context;

public final class InMobiSdk {

    public enum LogLevel {
        NONE,
        ERROR,
        DEBUG
    }

    private InMobiSdk() {
    }

    public static void init(Context context, String accountId) {
    }

    public static void setLogLevel(LogLevel logLevel) {
    }
}

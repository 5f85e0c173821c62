/*
 * Stand-in for the Adjust attribution SDK (not rebuilt): the environment it reports to and the log level.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String environment;
    LogLevel logLevel;

    public AdjustConfig(final Context context, final String appToken, final String environment) {
        this.environment = environment;
    }

    public void setLogLevel(final LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}

/*
 * Stand-in for the MRAID/VAST library's (o7.org.nexage.sourcekit) log switch: the library's messages go to
 * android.util.Log at the level set here.
 */
package o7.org.nexage.sourcekit.mraid.internal;

import android.util.Log;

public class MRAIDLog {
    public enum LOG_LEVEL {
        verbose, error
    }

    private static LOG_LEVEL level = LOG_LEVEL.error;

    public static void setLoggingLevel(LOG_LEVEL logLevel) {
        level = logLevel;
    }

    public static void d(String tag, String msg) {
        if (level == LOG_LEVEL.verbose) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

/*
 * Stand-in for the Millennial Media SDK's log settings. The stand-in logs nothing.
 */
package com.millennialmedia;

public final class MMLog {

    private MMLog() {
    }

    public static void setLogLevel(int level) {
    }
}

/*
 * Stand-in for the Millennial Media SDK's entry point. The stand-in ads need nothing from it, so
 * starting it and giving it the app info change nothing.
 */
package com.millennialmedia;

import android.app.Activity;

public final class MMSDK {

    private MMSDK() {
    }

    public static void initialize(Activity activity) {
    }

    public static void setAppInfo(AppInfo appInfo) {
    }
}

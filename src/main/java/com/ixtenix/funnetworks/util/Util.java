package com.ixtenix.funnetworks.util;

import android.os.Looper;

/** App-wide helpers. */
public class Util {
    public static boolean isOnUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}

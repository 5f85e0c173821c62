/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the web player; its handler runs the
 * player's work on the main thread.
 */
package com.calrefen.android.sdk;

import android.os.Handler;
import android.os.Looper;

class YuMeWebPlayer {
    final Handler handler = new Handler(Looper.getMainLooper());
}

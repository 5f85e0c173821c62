/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): a failure of the SDK (YuMeBSPException).
 */
package com.calrefen.android.sdk;

public class YuMeBSPException extends Exception {
    public YuMeBSPException(String message) {
        super(message);
    }
}

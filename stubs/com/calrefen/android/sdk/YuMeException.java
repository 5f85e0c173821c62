/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): a failure of the SDK (YuMeException).
 */
package com.calrefen.android.sdk;

public class YuMeException extends Exception {
    public YuMeException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): a failure of the SDK (YuMeJSSDKHandlerException).
 */
package com.calrefen.android.sdk;

public class YuMeJSSDKHandlerException extends Exception {
    public YuMeJSSDKHandlerException(String message) {
        super(message);
    }
}

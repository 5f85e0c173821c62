/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): a failure of the SDK (YuMeJSSDKBridgeHandlerException).
 */
package com.calrefen.android.sdk;

public class YuMeJSSDKBridgeHandlerException extends Exception {
    public YuMeJSSDKBridgeHandlerException(String message) {
        super(message);
    }
}

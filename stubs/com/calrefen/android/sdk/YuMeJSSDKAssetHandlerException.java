/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): a failure of the SDK (YuMeJSSDKAssetHandlerException).
 */
package com.calrefen.android.sdk;

public class YuMeJSSDKAssetHandlerException extends Exception {
    public YuMeJSSDKAssetHandlerException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the native SDK's version.
 */
package com.calrefen.android.sdk;

public class NativeSdkVersion {
    public static String getVersion() {
        return "1.0";
    }
}

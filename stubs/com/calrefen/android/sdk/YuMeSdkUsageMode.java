/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): how ads are fetched.
 */
package com.calrefen.android.sdk;

public enum YuMeSdkUsageMode {
    NONE, STREAMING_MODE, PREFETCH_MODE
}

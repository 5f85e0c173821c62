/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): app events the SDK is told of.
 */
package com.calrefen.android.sdk;

public enum YuMeEventType {
    BACKGROUND, FOREGROUND
}

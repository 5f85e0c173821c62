/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): which request an advertising id update was made for.
 */
package com.calrefen.android.sdk;

public enum RequestCaller {
    SHOW_AD, INIT_AD, JS_SDK
}

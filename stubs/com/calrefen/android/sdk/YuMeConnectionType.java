/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the active network connection.
 */
package com.calrefen.android.sdk;

public enum YuMeConnectionType {
    NONE, WIFI, MOBILE, ETHERNET
}

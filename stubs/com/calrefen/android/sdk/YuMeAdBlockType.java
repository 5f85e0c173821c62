/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the ad slot.
 */
package com.calrefen.android.sdk;

public enum YuMeAdBlockType {
    NONE, PREROLL, MIDROLL, POSTROLL
}

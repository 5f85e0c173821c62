/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): how a streamed ad starts.
 */
package com.calrefen.android.sdk;

public enum YuMePlayType {
    NONE, CLICK_TO_PLAY, AUTO_PLAY
}

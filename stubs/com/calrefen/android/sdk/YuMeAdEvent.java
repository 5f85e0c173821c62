/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): ad events reported to the app.
 */
package com.calrefen.android.sdk;

public enum YuMeAdEvent {
    NONE, INIT_SUCCESS, INIT_FAILED, AD_READY_TO_PLAY, AD_NOT_READY, AD_PLAYING, AD_COMPLETED, AD_CLICKED, AD_STOPPED
}

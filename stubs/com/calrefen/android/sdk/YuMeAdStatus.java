/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the status that comes with an ad event.
 */
package com.calrefen.android.sdk;

public enum YuMeAdStatus {
    NONE, REQUEST_FAILED, REQUEST_TIMED_OUT, PLAYBACK_SUCCESS, PLAYBACK_TIMED_OUT, PLAYBACK_FAILED, PLAYBACK_INTERRUPTED, CACHED_AD_EXPIRED, EMPTY_AD_IN_CACHE, CACHING_IN_PROGRESS, CACHING_FAILED
}

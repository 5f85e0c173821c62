/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the state of prefetch downloads.
 */
package com.calrefen.android.sdk;

public enum YuMeDownloadStatus {
    NONE, DOWNLOADS_IN_PROGRESS, DOWNLOADS_PAUSED, DOWNLOADS_NOT_IN_PROGRESS
}

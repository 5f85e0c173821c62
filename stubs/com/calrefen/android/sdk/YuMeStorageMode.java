/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): where prefetched ads are stored.
 */
package com.calrefen.android.sdk;

public enum YuMeStorageMode {
    NONE, INTERNAL_STORAGE, EXTERNAL_STORAGE
}

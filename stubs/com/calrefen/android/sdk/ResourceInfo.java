/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): one JS SDK file being fetched.
 */
package com.calrefen.android.sdk;

class ResourceInfo {
    String url;
    boolean downloaded;

    ResourceInfo(YuMeJSSDKHandlerInterfaceImpl owner) {
    }
}

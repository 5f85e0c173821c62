/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the kind of device.
 */
package com.calrefen.android.sdk;

public enum YuMeDeviceType {
    PHONE, TABLET, TELEVISION
}

/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): video formats an app accepts; each
 * is written in the JS SDK's parameters under its short name (hls, mp4, 3gpp).
 */
package com.calrefen.android.sdk;

public enum YuMeVideoAdFormat {
    VIDEO_HLS("hls"), VIDEO_MP4("mp4"), VIDEO_3GPP("3gpp");

    private final String wireName;

    YuMeVideoAdFormat(String wireName) {
        this.wireName = wireName;
    }

    @Override
    public String toString() {
        return wireName;
    }
}

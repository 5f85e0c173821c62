/*
 * Stand-in for the Facebook Audience Network settings. Test ads and other ads look the same here, so
 * a test device changes nothing.
 */
package com.facebook.ads;

public final class AdSettings {

    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
    }
}

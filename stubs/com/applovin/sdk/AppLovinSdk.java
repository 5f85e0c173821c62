/*
 * Stand-in for the AppLovin SDK's entry point: an SDK started with its SDK key, for the interstitials
 * to load with.
 */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {

    final String sdkKey;

    private AppLovinSdk(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public static AppLovinSdk initialize(String sdkKey, Context context) {
        return new AppLovinSdk(context == null ? null : sdkKey);
    }
}

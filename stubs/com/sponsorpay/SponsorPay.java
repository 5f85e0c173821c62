/*
 * Stand-in for the SponsorPay SDK's entry point: start keeps the app id that the currency
 * requests need; it fails without an app id, as the SDK does.
 */
package com.sponsorpay;

import android.app.Activity;
import android.text.TextUtils;

public class SponsorPay {
    private static String appId;

    public static void start(String appId, String userId, String securityToken, Activity activity) {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("App ID must have a value");
        }
        SponsorPay.appId = appId;
    }

    /** True once started. */
    public static boolean isStarted() {
        return appId != null;
    }
}

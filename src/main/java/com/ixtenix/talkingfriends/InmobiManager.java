package com.ixtenix.talkingfriends;

import android.app.Activity;

import com.inmobi.sdk.InMobiSdk;
import com.ixtenix.talkingfriends.ad.AdParams;

/** Starts the InMobi SDK once for the banners and interstitials, logging in detail in debug mode. */
public class InmobiManager {

    private static boolean initialized;

    public static synchronized void initInMobi(boolean debug, Activity activity) {
        if (!initialized) {
            InMobiSdk.init(activity, AdParams.InMobi.accountID);
            initialized = true;
        }
        InMobiSdk.setLogLevel(debug ? InMobiSdk.LogLevel.DEBUG : InMobiSdk.LogLevel.ERROR);
    }
}

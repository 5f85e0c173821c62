package com.ixtenix.talkingfriends.ad.premium;

import android.app.Activity;

/**
 * The premium (full-screen house) ad. Here only the time it was last shown, which the full-page
 * frequency cap counts with the other full-page ads.
 */
public class Premium {

    /** The time the premium ad was last shown, 0 when never. */
    public static long getLastAdShown(Activity activity) {
        return activity.getSharedPreferences("prefs", 0).getLong("Premium.lastPremiumShown", 0);
    }
}

package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.talkingfriends.LeadboltSessionManager;
import com.ixtenix.talkingfriends.ad.Interstitial;

/** Keeps the Leadbolt session on the activity that comes back with a new intent. */
public class LeadboltInterstitialManager {

    private final Interstitial interstitial;

    public LeadboltInterstitialManager(Interstitial interstitial) {
        this.interstitial = interstitial;
    }

    /** Sets the session's module listener again (the session itself starts once). */
    public void onNewIntent() {
        LeadboltSessionManager.init(interstitial.adManagerCallback);
    }
}

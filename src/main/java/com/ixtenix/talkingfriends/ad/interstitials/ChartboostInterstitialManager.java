package com.ixtenix.talkingfriends.ad.interstitials;

import com.chartboost.sdk.Chartboost;
import com.ixtenix.talkingfriends.ad.Interstitial;

/** Hands the activity's lifecycle to the Chartboost SDK, which shows its ads over the activity. */
public class ChartboostInterstitialManager {

    private final Interstitial interstitial;

    public ChartboostInterstitialManager(Interstitial interstitial) {
        this.interstitial = interstitial;
    }

    public void onStart() {
        Chartboost.onStart(interstitial.adManagerCallback.getActivity());
    }

    public void onStop() {
        Chartboost.onStop(interstitial.adManagerCallback.getActivity());
    }

    public void onDestroy() {
        Chartboost.onDestroy(interstitial.adManagerCallback.getActivity());
    }

    public void onNewIntent() {
        // the Chartboost SDK has no new-intent hook: its session goes on
    }
}

/*
 * Wraps the Supersonic SDK's interstitial: fetchAd initialises the SDK, makes this object the
 * listener and starts a load. The SDK's callbacks then report ready, failure, open, close and
 * click through NetworkInterstitial's helpers.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.supersonic.mediationsdk.Supersonic;

/** The Supersonic interstitial (one per app: the SDK keeps one listener). */
public class SupersonicInterstitial extends NetworkInterstitial implements Supersonic.InterstitialListener {

    public SupersonicInterstitial(Interstitial i) {
        super(i);
    }

    @Override
    public void fetchAd() {
        Supersonic.initInterstitial(getActivity(), AdParams.Supersonic.appKey, Util.getUdid(getActivity()));
        // The listener is set before the load, so the ready or failure callback reaches this
        // instance.
        Supersonic.setInterstitialListener(this);
        Supersonic.loadInterstitial();
    }

    @Override
    public boolean haveAd() {
        // Readiness comes from the SDK, not from a local flag.
        return Supersonic.isInterstitialReady();
    }

    @Override
    void showNetworkAd() {
        Supersonic.showInterstitial();
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new SupersonicInterstitial(interstitial);
    }

    @Override
    public void onInterstitialReady() {
        adLoaded();
    }

    @Override
    public void onInterstitialLoadFailed(int errorCode) {
        // Only the SDK's no-fill code becomes fail type 1; every other code is type 3.
        loadFailed(errorCode == Supersonic.ERROR_NO_FILL);
    }

    @Override
    public void onInterstitialOpen() {
        pauseForAd();
    }

    @Override
    public void onInterstitialClose() {
        resumeAfterAd();
    }

    @Override
    public void onInterstitialClick() {
        logClickedEvent();
    }
}

/*
 * Wraps one AppLovin interstitial, with this class acting as its own listener. fetchAd initialises
 * the SDK with the AdParams key, builds an ad bound to the activity and loads it. The listener
 * methods below forward to the base class's failure, pause, resume and click calls. haveAd and
 * showNetworkAd use the ad from the latest fetch.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.applovin.sdk.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;

/**
 * The AppLovin interstitial; the 13+ entry only once the age gate has passed. The listener's adLoaded
 * is BaseAd's.
 */
public class ApplovinInterstitial extends NetworkInterstitial implements AppLovinInterstitialAd.Listener {

    private final boolean is13plus;
    private AppLovinInterstitialAd ad;

    public ApplovinInterstitial(Interstitial i, boolean is13plus) {
        super(i);
        this.is13plus = is13plus;
    }

    @Override
    public boolean disabled() {
        return disabledOrAgeGated(is13plus);
    }

    @Override
    public void fetchAd() {
        // The SDK is initialised on each fetch, and the ad is created against the instance that
        // call returns.
        ad = new AppLovinInterstitialAd(AppLovinSdk.initialize(AdParams.AppLovin.sdkKey, getActivity()), getActivity());
        ad.setListener(this);
        ad.load();
    }

    @Override
    public boolean haveAd() {
        // This is false until fetchAd has created an ad.
        return ad != null && ad.isReady();
    }

    @Override
    void showNetworkAd() {
        ad.show();
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new ApplovinInterstitial(interstitial, is13plus);
    }

    @Override
    public void adFailedToLoad(int errorCode) {
        // Only ERROR_NO_FILL counts as a no-fill; every other code passes false.
        loadFailed(errorCode == AppLovinInterstitialAd.ERROR_NO_FILL);
    }

    @Override
    public void adDisplayed() {
        pauseForAd();
    }

    @Override
    public void adHidden() {
        resumeAfterAd();
    }

    @Override
    public void adClicked() {
        logClickedEvent();
    }
}

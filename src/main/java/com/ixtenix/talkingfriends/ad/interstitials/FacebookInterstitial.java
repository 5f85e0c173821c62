/*
 * Wraps one Audience Network interstitial, with this class as its listener. fetchAd may register a
 * test device, then builds and loads an ad for the AdParams id. The callbacks forward load, error,
 * display, dismissal and click to the base class. haveAd and showNetworkAd act on the ad from the
 * latest fetch.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.FBAdProvider;
import com.ixtenix.talkingfriends.ad.Interstitial;

/** The Facebook Audience Network interstitial. */
public class FacebookInterstitial extends NetworkInterstitial implements InterstitialAdListener {

    private InterstitialAd ad;

    public FacebookInterstitial(Interstitial i) {
        super(i);
    }

    @Override
    public void fetchAd() {
        // The test device is registered only in test mode and only when a test id exists.
        // getTestID is called once for the check and again for the value.
        if (isInTestMode() && FBAdProvider.getTestID(getActivity()) != null) {
            AdSettings.addTestDevice(FBAdProvider.getTestID(getActivity()));
        }
        ad = new InterstitialAd(getActivity(), AdParams.FBAds.interstitialID);
        ad.setAdListener(this);
        ad.loadAd();
    }

    @Override
    public boolean haveAd() {
        // This is false until an ad has been created and has finished loading.
        return ad != null && ad.isAdLoaded();
    }

    @Override
    void showNetworkAd() {
        ad.show();
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new FacebookInterstitial(interstitial);
    }

    @Override
    public void onAdLoaded(Ad a) {
        adLoaded();
    }

    @Override
    public void onError(Ad a, AdError error) {
        // AdError.NO_FILL is a shared constant, so it is compared by identity; any other error
        // passes false.
        loadFailed(error == AdError.NO_FILL);
    }

    @Override
    public void onInterstitialDisplayed(Ad a) {
        pauseForAd();
    }

    @Override
    public void onInterstitialDismissed(Ad a) {
        resumeAfterAd();
    }

    @Override
    public void onAdClicked(Ad a) {
        logClickedEvent();
    }
}

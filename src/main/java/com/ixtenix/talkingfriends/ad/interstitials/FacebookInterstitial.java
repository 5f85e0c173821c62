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
public class FacebookInterstitial extends BaseInterstitial.BaseAd implements InterstitialAdListener {

    private final Interstitial interstitial;
    private InterstitialAd ad;

    public FacebookInterstitial(Interstitial i) {
        i.super();
        interstitial = i;
    }

    @Override
    public void fetchAd() {
        if (isInTestMode() && FBAdProvider.getTestID(getActivity()) != null) {
            AdSettings.addTestDevice(FBAdProvider.getTestID(getActivity()));
        }
        ad = new InterstitialAd(getActivity(), AdParams.FBAds.interstitialID);
        ad.setAdListener(this);
        ad.loadAd();
    }

    @Override
    public boolean haveAd() {
        return ad != null && ad.isAdLoaded();
    }

    @Override
    public boolean showAd() {
        if (!haveAd()) {
            return false;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ad.show();
            }
        });
        return true;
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
        adFailed(error == AdError.NO_FILL ? 1 : 3);
    }

    @Override
    public void onInterstitialDisplayed(Ad a) {
        interstitial.adManagerCallback.incMenuDisabled();
        interstitial.adManagerCallback.softPause();
    }

    @Override
    public void onInterstitialDismissed(Ad a) {
        interstitial.adManagerCallback.decMenuDisabled();
        interstitial.adManagerCallback.softResume();
        logClosedEvent();
    }

    @Override
    public void onAdClicked(Ad a) {
        logClickedEvent();
    }
}

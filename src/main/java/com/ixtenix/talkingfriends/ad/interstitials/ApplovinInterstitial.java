package com.ixtenix.talkingfriends.ad.interstitials;

import com.applovin.sdk.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;

/**
 * The AppLovin interstitial; the 13+ entry only once the age gate has passed. The listener's adLoaded
 * is BaseAd's.
 */
public class ApplovinInterstitial extends BaseInterstitial.BaseAd implements AppLovinInterstitialAd.Listener {

    private final Interstitial interstitial;
    private final boolean is13plus;
    private AppLovinInterstitialAd ad;

    public ApplovinInterstitial(Interstitial i, boolean is13plus) {
        i.super();
        interstitial = i;
        this.is13plus = is13plus;
    }

    @Override
    public boolean disabled() {
        return super.disabled() || is13plus && !BaseAdManager.canUseOver13AdPositions();
    }

    @Override
    public void fetchAd() {
        ad = new AppLovinInterstitialAd(AppLovinSdk.initialize(AdParams.AppLovin.sdkKey, getActivity()), getActivity());
        ad.setListener(this);
        ad.load();
    }

    @Override
    public boolean haveAd() {
        return ad != null && ad.isReady();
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
        return new ApplovinInterstitial(interstitial, is13plus);
    }

    @Override
    public void adFailedToLoad(int errorCode) {
        adFailed(errorCode == AppLovinInterstitialAd.ERROR_NO_FILL ? 1 : 3);
    }

    @Override
    public void adDisplayed() {
        interstitial.adManagerCallback.incMenuDisabled();
        interstitial.adManagerCallback.softPause();
    }

    @Override
    public void adHidden() {
        interstitial.adManagerCallback.decMenuDisabled();
        interstitial.adManagerCallback.softResume();
        logClosedEvent();
    }

    @Override
    public void adClicked() {
        logClickedEvent();
    }
}

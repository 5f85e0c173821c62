package com.ixtenix.talkingfriends.ad.interstitials;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.talkingfriends.ChartboostManager;
import com.ixtenix.talkingfriends.ad.Interstitial;

/** The Chartboost interstitial at the default location, through the app's one Chartboost session. */
public class ChartboostInterstitial extends BaseInterstitial.BaseAd {

    static final String LOCATION = "Default";

    private final Interstitial interstitial;

    public ChartboostInterstitial(Interstitial i) {
        i.super();
        interstitial = i;
    }

    @Override
    public void fetchAd() {
        ChartboostManager.init(interstitial.adManagerCallback);
        ChartboostManager.setInterstitialListener(new ChartboostDelegate() {
            @Override
            public boolean shouldRequestInterstitial(String location) {
                return true;
            }

            @Override
            public void didCacheInterstitial(String location) {
                adLoaded();
            }

            @Override
            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                adFailed(error == CBError.CBImpressionError.NO_AD_FOUND ? 1 : 3);
            }

            @Override
            public void didClickInterstitial(String location) {
                logClickedEvent();
            }

            @Override
            public void didCloseInterstitial(String location) {
                interstitial.adManagerCallback.decMenuDisabled();
                interstitial.adManagerCallback.softResume();
                logClosedEvent();
            }
        });
        Chartboost.cacheInterstitial(LOCATION);
    }

    @Override
    public boolean haveAd() {
        return Chartboost.hasInterstitial(LOCATION);
    }

    @Override
    public boolean showAd() {
        if (!haveAd()) {
            return false;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitial.adManagerCallback.incMenuDisabled();
                interstitial.adManagerCallback.softPause();
                Chartboost.showInterstitial(LOCATION);
            }
        });
        return true;
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new ChartboostInterstitial(interstitial);
    }
}

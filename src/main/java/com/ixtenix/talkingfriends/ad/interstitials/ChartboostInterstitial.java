/*
 * Routes the Chartboost interstitial at one fixed location through the shared ChartboostManager.
 * fetchAd initialises the manager, installs a delegate and asks the SDK to cache the location. The
 * delegate maps cache, failure, click and close events onto the base class. Showing pauses first
 * and then asks the SDK, since no display callback is handled.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.talkingfriends.ChartboostManager;
import com.ixtenix.talkingfriends.ad.Interstitial;

/** The Chartboost interstitial at the default location, through the app's one Chartboost session. */
public class ChartboostInterstitial extends NetworkInterstitial {

    static final String LOCATION = "Default";

    public ChartboostInterstitial(Interstitial i) {
        super(i);
    }

    @Override
    public void fetchAd() {
        // Unlike the Unity Ads wrapper, initialisation comes before the listener is set here.
        ChartboostManager.init(interstitial.adManagerCallback);
        ChartboostManager.setInterstitialListener(new ChartboostDelegate() {
            @Override
            public boolean shouldRequestInterstitial(String location) {
                // Returning true lets every interstitial request go through without conditions.
                return true;
            }

            @Override
            public void didCacheInterstitial(String location) {
                adLoaded();
            }

            @Override
            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                // Only NO_AD_FOUND counts as a no-fill; any other impression error passes false.
                loadFailed(error == CBError.CBImpressionError.NO_AD_FOUND);
            }

            @Override
            public void didClickInterstitial(String location) {
                logClickedEvent();
            }

            @Override
            public void didCloseInterstitial(String location) {
                resumeAfterAd();
            }
        });
        Chartboost.cacheInterstitial(LOCATION);
    }

    @Override
    public boolean haveAd() {
        return Chartboost.hasInterstitial(LOCATION);
    }

    @Override
    void showNetworkAd() {
        // The delegate has no display callback, so the pause happens here before showing.
        // didCloseInterstitial is what resumes.
        pauseForAd();
        Chartboost.showInterstitial(LOCATION);
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new ChartboostInterstitial(interstitial);
    }
}

package com.ixtenix.funnetworks.o7interstitial;

/**
 * Told when an interstitial's page has loaded and it can show.
 */
public interface O7InterstitialLoadedCallback {
    void onInterstitialLoaded(O7InterstitialData interstitialData);
}

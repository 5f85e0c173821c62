package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;

/**
 * What the network interstitials share: the interstitial they load for, the show on the UI thread, and the
 * app's side of an ad that covers it.
 */
abstract class NetworkInterstitial extends BaseInterstitial.BaseAd {

    final Interstitial interstitial;

    NetworkInterstitial(Interstitial i) {
        i.super();
        interstitial = i;
    }

    /** The network's own show; runs on the UI thread once haveAd() holds. */
    abstract void showNetworkAd();

    @Override
    public boolean showAd() {
        if (!haveAd()) {
            return false;
        }
        showOnUiThread();
        return true;
    }

    void showOnUiThread() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNetworkAd();
            }
        });
    }

    /** A 13+ entry stays disabled until the age gate has passed. */
    boolean disabledOrAgeGated(boolean is13plus) {
        return super.disabled() || is13plus && !BaseAdManager.canUseOver13AdPositions();
    }

    /** Fail type 1 (no fill) when the network says so, else 3. */
    void loadFailed(boolean noFill) {
        adFailed(noFill ? 1 : 3);
    }

    /** The ad covers the app: no menu, the game paused. */
    void pauseForAd() {
        interstitial.adManagerCallback.incMenuDisabled();
        interstitial.adManagerCallback.softPause();
    }

    /** The ad is gone: menu and game back, and the close logged. */
    void resumeAfterAd() {
        interstitial.adManagerCallback.decMenuDisabled();
        interstitial.adManagerCallback.softResume();
        logClosedEvent();
    }
}

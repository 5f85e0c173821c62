/*
 * Wraps the welrenex SDK interstitial: each fetch builds a new SDK ad with this object as its
 * listener. The SDK's callbacks map onto load failure, a pause when shown, click logging and a
 * resume when closed.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.welrenex.android.WelreNexInterstitial;

/** The welrenex network's full-screen ad. The listener's adLoaded is BaseAd's. */
public class WelrenexInterstitial extends NetworkInterstitial implements WelreNexInterstitial.Listener {

    private WelreNexInterstitial ad;

    public WelrenexInterstitial(Interstitial i) {
        super(i);
    }

    @Override
    public void fetchAd() {
        // A new SDK ad for each fetch replaces the previous one; test mode loads the test ID
        // instead.
        ad = new WelreNexInterstitial(getActivity());
        ad.loadAd(isInTestMode() ? AdParams.WelreNex.testInterstitialID : AdParams.WelreNex.interstitialID, this);
    }

    @Override
    public boolean haveAd() {
        // ad is null until the first fetch.
        return ad != null && ad.isReady();
    }

    @Override
    void showNetworkAd() {
        ad.show();
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new WelrenexInterstitial(interstitial);
    }

    @Override
    public void adFailedToLoad() {
        // The callback gives no reason, so a failure here is always type 3.
        adFailed(3);
    }

    @Override
    public void adShown() {
        pauseForAd();
    }

    @Override
    public void adClicked() {
        logClickedEvent();
    }

    @Override
    public void adClosed() {
        resumeAfterAd();
    }
}

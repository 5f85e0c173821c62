package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.welrenex.android.WelreNexInterstitial;

/** The welrenex network's full-screen ad. The listener's adLoaded is BaseAd's. */
public class WelrenexInterstitial extends BaseInterstitial.BaseAd implements WelreNexInterstitial.Listener {

    private final Interstitial interstitial;
    private WelreNexInterstitial ad;

    public WelrenexInterstitial(Interstitial i) {
        i.super();
        interstitial = i;
    }

    @Override
    public void fetchAd() {
        ad = new WelreNexInterstitial(getActivity());
        ad.loadAd(isInTestMode() ? AdParams.WelreNex.testInterstitialID : AdParams.WelreNex.interstitialID, this);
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
        return new WelrenexInterstitial(interstitial);
    }

    @Override
    public void adFailedToLoad() {
        adFailed(3);
    }

    @Override
    public void adShown() {
        interstitial.adManagerCallback.incMenuDisabled();
        interstitial.adManagerCallback.softPause();
    }

    @Override
    public void adClicked() {
        logClickedEvent();
    }

    @Override
    public void adClosed() {
        interstitial.adManagerCallback.decMenuDisabled();
        interstitial.adManagerCallback.softResume();
        logClosedEvent();
    }
}

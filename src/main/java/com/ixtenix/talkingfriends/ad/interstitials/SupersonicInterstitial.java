package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.supersonic.mediationsdk.Supersonic;

/** The Supersonic interstitial (one per app: the SDK keeps one listener). */
public class SupersonicInterstitial extends BaseInterstitial.BaseAd implements Supersonic.InterstitialListener {

    private final Interstitial interstitial;

    public SupersonicInterstitial(Interstitial i) {
        i.super();
        interstitial = i;
    }

    @Override
    public void fetchAd() {
        Supersonic.initInterstitial(getActivity(), AdParams.Supersonic.appKey, Util.getUdid(getActivity()));
        Supersonic.setInterstitialListener(this);
        Supersonic.loadInterstitial();
    }

    @Override
    public boolean haveAd() {
        return Supersonic.isInterstitialReady();
    }

    @Override
    public boolean showAd() {
        if (!haveAd()) {
            return false;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Supersonic.showInterstitial();
            }
        });
        return true;
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new SupersonicInterstitial(interstitial);
    }

    @Override
    public void onInterstitialReady() {
        adLoaded();
    }

    @Override
    public void onInterstitialLoadFailed(int errorCode) {
        adFailed(errorCode == Supersonic.ERROR_NO_FILL ? 1 : 3);
    }

    @Override
    public void onInterstitialOpen() {
        interstitial.adManagerCallback.incMenuDisabled();
        interstitial.adManagerCallback.softPause();
    }

    @Override
    public void onInterstitialClose() {
        interstitial.adManagerCallback.decMenuDisabled();
        interstitial.adManagerCallback.softResume();
        logClosedEvent();
    }

    @Override
    public void onInterstitialClick() {
        logClickedEvent();
    }
}

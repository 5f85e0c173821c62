package com.ixtenix.talkingfriends.ad.interstitials;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.ixtenix.talkingfriends.InmobiManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;

import java.util.Map;

/** The InMobi interstitial; the 13+ placement only once the age gate has passed. */
public class InmobiInterstitial extends BaseInterstitial.BaseAd implements InMobiInterstitial.InterstitialAdListener {

    private final Interstitial interstitial;
    private final boolean is13plus;
    private InMobiInterstitial ad;

    public InmobiInterstitial(Interstitial i, boolean is13plus) {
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
        InmobiManager.initInMobi(interstitial.adManagerCallback.isInDebugMode(), getActivity());
        Long placement = is13plus ? AdParams.InMobi.interstitialPlacement13Plus : AdParams.InMobi.interstitialPlacement;
        ad = new InMobiInterstitial(getActivity(), placement == null ? 0 : placement, this);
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
        return new InmobiInterstitial(interstitial, is13plus);
    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial a) {
        adLoaded();
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial a, InMobiAdRequestStatus status) {
        adFailed(status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL ? 1 : 3);
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial a) {
        interstitial.adManagerCallback.incMenuDisabled();
        interstitial.adManagerCallback.softPause();
    }

    @Override
    public void onAdDismissed(InMobiInterstitial a) {
        interstitial.adManagerCallback.decMenuDisabled();
        interstitial.adManagerCallback.softResume();
        logClosedEvent();
    }

    @Override
    public void onAdInteraction(InMobiInterstitial a, Map<Object, Object> params) {
        logClickedEvent();
    }
}

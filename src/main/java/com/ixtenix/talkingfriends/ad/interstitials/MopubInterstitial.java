package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

/** The MoPub interstitial under one of its ad units; the Twitter units only as the banner allows them. */
public class MopubInterstitial extends BaseInterstitial.BaseAd implements MoPubInterstitial.InterstitialAdListener {

    public enum MopubType {
        NORMAL(AdParams.MoPub.interstitialUnitID),
        VIDEO(AdParams.MoPub.videoInterstitialUnitID),
        FIRST(AdParams.MoPub.firstInterstitialUnitID),
        TWITTER(AdParams.MoPub.twitterInterstitialUnitID),
        TWITTER_VIDEO(AdParams.MoPub.twitterVideoInterstitialUnitID);

        final String unitId;

        MopubType(String unitId) {
            this.unitId = unitId;
        }
    }

    private final Interstitial interstitial;
    private final MopubType type;
    private MoPubInterstitial ad;

    public MopubInterstitial(Interstitial i, MopubType type) {
        i.super();
        interstitial = i;
        this.type = type;
    }

    /** Twitter units need the age gate passed, ad tracking allowed and no limit on it. */
    @Override
    public boolean disabled() {
        if (super.disabled()) {
            return true;
        }
        if (type != MopubType.TWITTER && type != MopubType.TWITTER_VIDEO) {
            return false;
        }
        return !getAdManager().canUseTwitter() || AdManager.getAdInfo(getActivity()).isLAT;
    }

    @Override
    public void fetchAd() {
        ad = new MoPubInterstitial(getActivity(), isInTestMode() ? AdParams.MoPub.testInterstitialUnitID : type.unitId);
        ad.setInterstitialAdListener(this);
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
        return new MopubInterstitial(interstitial, type);
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitialAd) {
        adLoaded();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitialAd, MoPubErrorCode errorCode) {
        adFailed(errorCode == MoPubErrorCode.NO_FILL ? 1 : 3);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitialAd) {
        interstitial.adManagerCallback.incMenuDisabled();
        interstitial.adManagerCallback.softPause();
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitialAd) {
        logClickedEvent();
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitialAd) {
        interstitial.adManagerCallback.decMenuDisabled();
        interstitial.adManagerCallback.softResume();
        logClosedEvent();
    }
}

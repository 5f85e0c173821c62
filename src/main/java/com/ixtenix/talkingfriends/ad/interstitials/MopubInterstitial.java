/*
 * Wraps one MoPub interstitial, with this class as its listener, under a unit chosen by MopubType.
 * disabled adds checks for the two Twitter units on top of the base rules. fetchAd builds and
 * loads an ad for the unit, or for the single test unit in test mode. The callbacks forward load,
 * failure, show, click and dismissal to the base class.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

/** The MoPub interstitial under one of its ad units; the Twitter units only as the banner allows them. */
public class MopubInterstitial extends NetworkInterstitial implements MoPubInterstitial.InterstitialAdListener {

    /**
     * Each type captures its AdParams unit id once, when the enum class is initialised.
     */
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

    private final MopubType type;
    private MoPubInterstitial ad;

    public MopubInterstitial(Interstitial i, MopubType type) {
        super(i);
        this.type = type;
    }

    /** Twitter units need the age gate passed, ad tracking allowed and no limit on it. */
    @Override
    public boolean disabled() {
        // The base rules come first, so a disabled network stays disabled whatever its type.
        if (super.disabled()) {
            return true;
        }
        if (type != MopubType.TWITTER && type != MopubType.TWITTER_VIDEO) {
            return false;
        }
        // A Twitter unit is disabled when canUseTwitter is false or the advertising info reports
        // limited ad tracking. For example, with isLAT true it stays disabled even when Twitter is
        // allowed.
        return !getAdManager().canUseTwitter() || AdManager.getAdInfo(getActivity()).isLAT;
    }

    @Override
    public void fetchAd() {
        // In test mode every type, Twitter and video included, loads testInterstitialUnitID.
        ad = new MoPubInterstitial(getActivity(), isInTestMode() ? AdParams.MoPub.testInterstitialUnitID : type.unitId);
        ad.setInterstitialAdListener(this);
        ad.load();
    }

    @Override
    public boolean haveAd() {
        // This is false until fetchAd has created an ad.
        return ad != null && ad.isReady();
    }

    @Override
    void showNetworkAd() {
        ad.show();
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
        // Only NO_FILL counts as a no-fill; any other error code passes false.
        loadFailed(errorCode == MoPubErrorCode.NO_FILL);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitialAd) {
        pauseForAd();
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitialAd) {
        logClickedEvent();
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitialAd) {
        resumeAfterAd();
    }
}

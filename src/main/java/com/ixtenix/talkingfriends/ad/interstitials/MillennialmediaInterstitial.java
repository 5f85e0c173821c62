/*
 * Wraps one Millennial Media SDK interstitial, for either a Millennial Media id or a Nexage
 * position. The type chooses the id and the site id. fetchAd sets the log level, initialises the
 * SDK, sets the app info with that site id and the child-directed flag, then creates and loads the
 * ad. Any exception during that setup becomes a failure. The callbacks map SDK error codes onto
 * the base class's failure codes.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.millennialmedia.AppInfo;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMLog;
import com.millennialmedia.MMSDK;

/** The Millennial Media interstitial, or Nexage's through the same SDK with the Nexage site id. */
public class MillennialmediaInterstitial extends NetworkInterstitial implements InterstitialAd.InterstitialListener {

    /**
     * Nexage types carry the DCN as a site id, while Millennial Media types carry null. getId
     * relies on that null to tell the two families apart.
     */
    public enum MMType {
        MMEDIA(AdParams.MillennialMedia.interstitialID, null),
        MMEDIA_PREMIUM(AdParams.MillennialMedia.interstitialIDPremium, null),
        NEXAGE(AdParams.Nexage.interstitialPosition, AdParams.Nexage.DCN),
        NEXAGE_RTB(AdParams.Nexage.interstitialRTBPosition, AdParams.Nexage.DCN);

        final String id;
        final String nexageDCN;

        MMType(String id, String nexageDCN) {
            this.id = id;
            this.nexageDCN = nexageDCN;
        }
    }

    private final MMType type;
    private InterstitialAd ad;

    public MillennialmediaInterstitial(Interstitial i, MMType type) {
        super(i);
        this.type = type;
    }

    /** As for banners: Millennial's own test placement, Nexage's position with a "test_" prefix. */
    private String getId() {
        if (!isInTestMode()) {
            return type.id;
        }
        // For example, in test mode NEXAGE_RTB yields "test_" followed by interstitialRTBPosition,
        // while MMEDIA and MMEDIA_PREMIUM both yield testInterstitialID.
        return type.nexageDCN == null ? AdParams.MillennialMedia.testInterstitialID : "test_" + type.id;
    }

    @Override
    public void fetchAd() {
        try {
            // Debug mode selects log level 2; otherwise the level is 5.
            MMLog.setLogLevel(interstitial.adManagerCallback.isInDebugMode() ? 2 : 5);
            MMSDK.initialize(getActivity());
            // The site id is null for Millennial Media types and the DCN for Nexage ones. The
            // COPPA flag follows useCMAds.
            MMSDK.setAppInfo(new AppInfo().setSiteId(type.nexageDCN).setCoppa(getAdManager().useCMAds()));
            ad = InterstitialAd.createInstance(getId());
            ad.setListener(this);
            ad.load(getActivity());
        } catch (Exception e) {
            // Any exception from setup, creation or loading counts as a generic failure, code 3,
            // with no retry here.
            adFailed(3);
        }
    }

    @Override
    public boolean haveAd() {
        return ad != null && ad.isReady();
    }

    @Override
    void showNetworkAd() {
        ad.show(getActivity());
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new MillennialmediaInterstitial(interstitial, type);
    }

    @Override
    public void onLoaded(InterstitialAd a) {
        adLoaded();
    }

    /**
     * SDK code 5 becomes adFailed(1) and 6 becomes adFailed(2). Any other code, such as 7, becomes
     * 3.
     */
    @Override
    public void onLoadFailed(InterstitialAd a, InterstitialAd.InterstitialErrorStatus status) {
        // 5 = no fill, 6 = timeout, as for banners
        adFailed(status.getErrorCode() == 5 ? 1 : status.getErrorCode() == 6 ? 2 : 3);
    }

    @Override
    public void onShown(InterstitialAd a) {
        pauseForAd();
    }

    @Override
    public void onClosed(InterstitialAd a) {
        resumeAfterAd();
    }

    @Override
    public void onClicked(InterstitialAd a) {
        logClickedEvent();
    }
}

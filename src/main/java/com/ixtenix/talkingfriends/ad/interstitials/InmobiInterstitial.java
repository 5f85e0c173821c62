/*
 * Wraps one InMobi interstitial, with this class as its listener, for either the normal or the 13+
 * placement. fetchAd initialises InMobi with the app's debug flag, creates an ad for the chosen
 * placement and loads it. The callbacks forward success, failure, display, dismissal and
 * interaction to the base class. The 13+ instance is disabled until the age gate allows it.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.ixtenix.talkingfriends.InmobiManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;

import java.util.Map;

/** The InMobi interstitial; the 13+ placement only once the age gate has passed. */
public class InmobiInterstitial extends NetworkInterstitial implements InMobiInterstitial.InterstitialAdListener {

    private final boolean is13plus;
    private InMobiInterstitial ad;

    public InmobiInterstitial(Interstitial i, boolean is13plus) {
        super(i);
        this.is13plus = is13plus;
    }

    @Override
    public boolean disabled() {
        return disabledOrAgeGated(is13plus);
    }

    @Override
    public void fetchAd() {
        // The SDK is initialised on each fetch, with the same debug flag the callback reports.
        InmobiManager.initInMobi(interstitial.adManagerCallback.isInDebugMode(), getActivity());
        Long placement = is13plus ? AdParams.InMobi.interstitialPlacement13Plus : AdParams.InMobi.interstitialPlacement;
        // A null placement becomes 0 because unboxing null would throw. For example, with
        // interstitialPlacement13Plus null, the 13+ ad would be built with placement 0.
        ad = new InMobiInterstitial(getActivity(), placement == null ? 0 : placement, this);
        ad.load();
    }

    @Override
    public boolean haveAd() {
        return ad != null && ad.isReady();
    }

    @Override
    void showNetworkAd() {
        ad.show();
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
        // Only the NO_FILL status code counts as a no-fill; any other status passes false.
        loadFailed(status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL);
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial a) {
        pauseForAd();
    }

    @Override
    public void onAdDismissed(InMobiInterstitial a) {
        resumeAfterAd();
    }

    @Override
    public void onAdInteraction(InMobiInterstitial a, Map<Object, Object> params) {
        // Any interaction on the ad is logged as a click.
        logClickedEvent();
    }
}

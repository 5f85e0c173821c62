package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.talkingfriends.ApplifierManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

/** The Unity Ads (Applifier) video interstitial, in its own zone beside the rewarded clips' zone. */
@SuppressWarnings("deprecation")
public class ApplifierInterstitials extends BaseInterstitial.BaseAd {

    static final String ZONE = "defaultZone";

    private final Interstitial interstitial;

    public ApplifierInterstitials(Interstitial i) {
        i.super();
        interstitial = i;
    }

    @Override
    public void fetchAd() {
        ApplifierManager.setInterstitialListener(new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String zoneID) {
                adLoaded();
            }

            @Override
            public void onUnityAdsStart(String zoneID) {
                interstitial.adManagerCallback.incMenuDisabled();
                interstitial.adManagerCallback.softPause();
            }

            @Override
            public void onUnityAdsFinish(String zoneID, UnityAds.FinishState state) {
                interstitial.adManagerCallback.decMenuDisabled();
                interstitial.adManagerCallback.softResume();
                logClosedEvent();
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
                adFailed(3);
            }
        });
        ApplifierManager.init(interstitial.adManagerCallback);
        UnityAds.load(ZONE);
    }

    @Override
    public boolean haveAd() {
        return UnityAds.isReady(ZONE);
    }

    @Override
    public boolean showAd() {
        if (!haveAd()) {
            return false;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityAds.show(getActivity(), ZONE);
            }
        });
        return true;
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new ApplifierInterstitials(interstitial);
    }
}

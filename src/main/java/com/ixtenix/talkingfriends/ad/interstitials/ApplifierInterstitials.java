/*
 * Drives the Unity Ads interstitial zone through the shared ApplifierManager. fetchAd installs a
 * listener first, initialises the manager and then loads the zone. SDK callbacks map to the base
 * class's load, pause, resume and failure calls. Readiness and showing are asked of the SDK by
 * zone name, since no ad object is kept here.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.talkingfriends.ApplifierManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

/** The Unity Ads (Applifier) video interstitial, in its own zone beside the rewarded clips' zone. */
@SuppressWarnings("deprecation")
public class ApplifierInterstitials extends NetworkInterstitial {

    static final String ZONE = "defaultZone";

    public ApplifierInterstitials(Interstitial i) {
        super(i);
    }

    @Override
    public void fetchAd() {
        // The listener is set before init and load, so a ready callback raised during them still
        // reaches this instance.
        ApplifierManager.setInterstitialListener(new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String zoneID) {
                adLoaded();
            }

            @Override
            public void onUnityAdsStart(String zoneID) {
                pauseForAd();
            }

            @Override
            public void onUnityAdsFinish(String zoneID, UnityAds.FinishState state) {
                resumeAfterAd();
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
                // Every SDK error is reported with code 3. MillennialmediaInterstitial uses the
                // same code for failures that are neither no-fill nor timeout.
                adFailed(3);
            }
        });
        ApplifierManager.init(interstitial.adManagerCallback);
        UnityAds.load(ZONE);
    }

    @Override
    public boolean haveAd() {
        // Readiness comes from the SDK's state for the zone, not from a field of this object.
        return UnityAds.isReady(ZONE);
    }

    @Override
    void showNetworkAd() {
        UnityAds.show(getActivity(), ZONE);
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new ApplifierInterstitials(interstitial);
    }
}

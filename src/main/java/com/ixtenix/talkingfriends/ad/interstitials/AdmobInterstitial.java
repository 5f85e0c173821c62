/*
 * Wraps one Google Mobile Ads interstitial behind the NetworkInterstitial lifecycle. fetchAd
 * builds a fresh InterstitialAd for the unit id of the chosen AdMobType and attaches a listener.
 * That listener turns SDK events into the base class's load, failure, pause, resume and click
 * calls. haveAd and showNetworkAd then act on that latest ad object. newInstance yields an
 * unloaded copy with the same type.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.AmAdProvider;
import com.ixtenix.talkingfriends.ad.Interstitial;

/** The Google Mobile Ads interstitial, under the AdMob or one of the AdX ad units. */
public class AdmobInterstitial extends NetworkInterstitial {

    /**
     * Each constant captures its AdParams id once, when the enum class is initialised.
     */
    public enum AdMobType {
        ADMOB(AdParams.AdMob.interstitialID),
        ADX(AdParams.AdMob.adXInterstitialID),
        ADX_2ND(AdParams.AdMob.adX_2nd_InterstitialID),
        ADX_13PLUS(AdParams.AdMob.adXInterstitialId13Plus);

        final String unitId;

        AdMobType(String unitId) {
            this.unitId = unitId;
        }
    }

    private final AdMobType type;
    private InterstitialAd ad;

    public AdmobInterstitial(Interstitial i, AdMobType type) {
        super(i);
        this.type = type;
    }

    /** The 13+ unit only once the age gate has passed. */
    @Override
    public boolean disabled() {
        // Only ADX_13PLUS asks for the age-gate check; the other three pass false.
        return disabledOrAgeGated(type == AdMobType.ADX_13PLUS);
    }

    @Override
    public void fetchAd() {
        // A new ad object is built on every fetch, replacing the old one. haveAd and showNetworkAd
        // therefore always refer to the most recent request.
        ad = new InterstitialAd(getActivity());
        ad.setAdUnitId(type.unitId);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The boolean tells loadFailed whether the failure was a no-fill; every other
                // error code, such as a network error, passes false.
                loadFailed(errorCode == AdRequest.ERROR_CODE_NO_FILL);
            }

            @Override
            public void onAdOpened() {
                pauseForAd();
            }

            @Override
            public void onAdClosed() {
                resumeAfterAd();
            }

            @Override
            public void onAdLeftApplication() {
                logClickedEvent();
            }
        });
        Bundle bundle = new Bundle();
        // The child-directed flag is added to the request extras only when useCMAds is true.
        // Otherwise the bundle goes out empty.
        if (getAdManager().useCMAds()) {
            bundle.putInt("tag_for_child_directed_treatment", 1);
        }
        AdRequest.Builder builder = new AdRequest.Builder().addNetworkExtras(new AdMobExtras(bundle));
        if (isInTestMode()) {
            builder.addTestDevice(AmAdProvider.getAndSetDeviceIdinMD5());
        }
        ad.loadAd(builder.build());
    }

    @Override
    public boolean haveAd() {
        // This is false before the first fetch, when ad is still null.
        return ad != null && ad.isLoaded();
    }

    @Override
    void showNetworkAd() {
        ad.show();
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        // The copy shares the owning Interstitial and the type but not the loaded ad, so it must
        // fetch again.
        return new AdmobInterstitial(interstitial, type);
    }
}

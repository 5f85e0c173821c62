package com.ixtenix.talkingfriends.ad.interstitials;

import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.AmAdProvider;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;

/** The Google Mobile Ads interstitial, under the AdMob or one of the AdX ad units. */
public class AdmobInterstitial extends BaseInterstitial.BaseAd {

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

    private final Interstitial interstitial;
    private final AdMobType type;
    private InterstitialAd ad;

    public AdmobInterstitial(Interstitial i, AdMobType type) {
        i.super();
        interstitial = i;
        this.type = type;
    }

    /** The 13+ unit only once the age gate has passed. */
    @Override
    public boolean disabled() {
        return super.disabled() || type == AdMobType.ADX_13PLUS && !BaseAdManager.canUseOver13AdPositions();
    }

    @Override
    public void fetchAd() {
        ad = new InterstitialAd(getActivity());
        ad.setAdUnitId(type.unitId);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adFailed(errorCode == AdRequest.ERROR_CODE_NO_FILL ? 1 : 3);
            }

            @Override
            public void onAdOpened() {
                interstitial.adManagerCallback.incMenuDisabled();
                interstitial.adManagerCallback.softPause();
            }

            @Override
            public void onAdClosed() {
                interstitial.adManagerCallback.decMenuDisabled();
                interstitial.adManagerCallback.softResume();
                logClosedEvent();
            }

            @Override
            public void onAdLeftApplication() {
                logClickedEvent();
            }
        });
        Bundle bundle = new Bundle();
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
        return ad != null && ad.isLoaded();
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
        return new AdmobInterstitial(interstitial, type);
    }
}

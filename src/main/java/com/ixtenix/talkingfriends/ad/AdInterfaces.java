package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixtenix.talkingfriends.offers.OfferProvider;

/**
 * What the ad manager, its providers and the interstitials need from the app that hosts them.
 */
public class AdInterfaces {

    public interface AdManagerCallback {

        Activity getActivity();

        AdManager getAdManager();

        Interstitial getInterstitial();

        SharedPreferences getPreferences();

        boolean isInDebugMode();

        void softPause();

        void softResume();

        boolean isAppSoftPaused();

        void removeOtherViews();

        void houseAdClicked();

        void incMenuDisabled();

        void decMenuDisabled();

        boolean shouldStartAdsImmediately();

        boolean ignoreInterstitialLoadInterval();

        boolean canShowInterstitial();

        boolean isRecording();

        void interstitialLoaded();

        void interstitialShown();

        String getAppName();

        String getUserAgent();

        boolean wardrobeItemExists(String itemId);

        void forceGridCheck();

        void logEvent(String name, Object... params);

        void setOnBackPressedListener(BaseAdManager.OnBackPressedListener listener);

        void addOnBackPressedListener(BaseAdManager.OnBackPressedListener listener);

        void removeOnBackPressedListener(BaseAdManager.OnBackPressedListener listener);

        /** The preferences file of the offers' current provider and action. */
        String getSharedPreferencesName();

        boolean useOffers();

        /** Points that an offer wall reports as earned. */
        void gotPoints(OfferProvider offerProvider, int points);

        /** Offer points per unit of the product (0 when the grid names none). */
        int getExchangeRate(String productID);
    }

    public interface UnityAdManagerCallback {

        void interstitialWasNotShown();
    }

    public interface AdLabelListener {

        void adLabelHeightChanged(int height);
    }

    public interface OnBackPressedListener {

        /** True when the press was consumed. */
        boolean onBackPressed();
    }

    public interface OnWindowFocusChangedListener {
    }

    public interface FindContentIntercept {
    }

    public interface StartActivityIntercept {
    }
}

package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.SharedPreferences;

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

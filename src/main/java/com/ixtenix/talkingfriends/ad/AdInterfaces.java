/*
 * Holds the callback contracts between the ad code and its host as nested interfaces:
 * AdManagerCallback for the app in general, UnityAdManagerCallback for the game's side, plus small
 * listener types. The nested OnBackPressedListener, OnWindowFocusChangedListener,
 * FindContentIntercept and StartActivityIntercept are separate types from the same-named ones in
 * BaseAdManager that the callbacks accept.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixtenix.talkingfriends.W3iSessionManager;
import com.ixtenix.talkingfriends.clips.ClipProvider;
import com.ixtenix.talkingfriends.offers.OfferProvider;

import java.util.Set;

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

        /**
         * softPause and softResume come with isAppSoftPaused, so ad code can ask for the state
         * instead of tracking it.
         */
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

        /**
         * Takes the event parameters as varargs, so a call may pass none.
         */
        void logEvent(String name, Object... params);

        /**
         * These three take BaseAdManager's listener type, not the OnBackPressedListener declared
         * below.
         */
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

    /** What the game's side adds: drawing, the premium (floater) ad, clips, points and sessions. */
    public interface UnityAdManagerCallback {

        void interstitialWasNotShown();

        void setupBackground(boolean show);

        void stopDrawing();

        void startDrawing();

        void addOnWindowFocusChangedListener(BaseAdManager.OnWindowFocusChangedListener listener);

        void removeOnWindowFocusChangedListener(BaseAdManager.OnWindowFocusChangedListener listener);

        void addStartActivityIntercept(BaseAdManager.StartActivityIntercept intercept);

        void removeStartActivityIntercept(BaseAdManager.StartActivityIntercept intercept);

        void addFindContentIntercept(BaseAdManager.FindContentIntercept intercept);

        void removeFindContentIntercept(BaseAdManager.FindContentIntercept intercept);

        boolean canShowPremium();

        boolean isFloater(Set<String> keywords);

        boolean positionInKeywords(String position, Set<String> keywords);

        void premiumShown();

        int getFloaterID();

        int getPremiumID();

        /**
         * Clip points come with the provider that gave them, as gotPoints does for offer walls;
         * gotMiscPoints takes a reason string instead.
         */
        void gotClipPoints(ClipProvider clipProvider, int points);

        void clipLoaded();

        String getPreferencesName();

        void gotMiscPoints(String reason, int points);

        /**
         * Returns the session manager shown in this document, whose constructor, onResume and
         * onPause do nothing.
         */
        W3iSessionManager getW3iSessionManager();

        void logFirebaseEvent(String eventName, Bundle bundle);
    }

    public interface FloaterListener {

        void floaterShown();

        void floaterHidden();
    }

    public interface AdLabelListener {

        void adLabelHeightChanged(int height);
    }

    public interface OnBackPressedListener {

        /** True when the press was consumed. */
        boolean onBackPressed();
    }

    /**
     * Declares no methods, like the two below, so any class can implement them; only the type
     * matters.
     */
    public interface OnWindowFocusChangedListener {
    }

    public interface FindContentIntercept {
    }

    public interface StartActivityIntercept {
    }
}

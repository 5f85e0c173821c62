/*
 * Bridges the native ad system to the Unity game: the ad library calls back into this class to ask
 * whether interstitials, postitials or premium ads may show, and to report events such as loaded
 * ads, finished video clips and earned offer points, which are forwarded to Unity as string
 * messages through UnityHelper.unitySendMessage. It holds the UnityHelper activity and
 * UnityAdManager given to the constructor, and delegates ad enabling, interstitial lookup and
 * postitial counters to that manager. Postitial pacing is shared between canShowPostitial and
 * postitialShown through a "lastPostitialShown" timestamp in a private preferences file. Many
 * interface methods are deliberately empty.
 */
package com.ixtenix.unity.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.repackaged.com.google.gson.JsonObject;
import com.ixtenix.talkingfriends.W3iSessionManager;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.postitial.PostitialCallback;
import com.ixtenix.talkingfriends.clips.ClipProvider;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.unity.AppVersion;
import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UnityAdManagerCallback
        implements
            AdInterfaces.UnityAdManagerCallback,
            BaseAdManager.AdManagerCallback,
            PostitialCallback {

    /**
     * Fields read from the cached "jsonResponse" data to pace postitials; canShowPostitial treats
     * a negative interval as postitials switched off.
     */
    private static class GridPostitial implements NonObfuscatable {

        public long postitialIntervalSeconds = -1;
        public boolean dontShowFullPageAdsOnSlowConnection = true;

    }

    /**
     * Shape of the "iapuPacks" list in the cached "jsonResponse" data, used by getExchangeRate to
     * map a product ID to an amount.
     */
    private static class ExchangeRate implements NonObfuscatable {

        public List<ItemData> iapuPacks;

        @Override
        public String toString() {
            return "iapuPacks = " + this.iapuPacks;
        }

        public static class ItemData implements NonObfuscatable {

            public String id;
            public List<Item> items;

            @Override
            public String toString() {
                return "id = " + this.id + ", items = " + this.items;
            }

            public static class Item implements NonObfuscatable {

                public String name;
                public int amount;

                @Override
                public String toString() {
                    return "name = " + this.name + ", amount = " + this.amount;
                }
            }
        }

    }

    protected UnityHelper activity;
    protected UnityAdManager mttAdManager;
    /**
     * Kept in registration order; onBackButtonPressed stops at the first listener that consumes
     * the press, and setOnBackPressedListener does not touch this list.
     */
    private List<BaseAdManager.OnBackPressedListener> backPressedListeners = new ArrayList<BaseAdManager.OnBackPressedListener>();

    public UnityAdManagerCallback(UnityHelper activity, UnityAdManager mttAdManager) {
        this.activity = activity;
        this.mttAdManager = mttAdManager;
    }

    @Override
    public boolean canShowInterstitial() {
        // Interstitials need both the build resource flag and ads being enabled on the manager.
        if (this.activity.getResources().getBoolean(R.bool.useInterstitials)) {
            return mttAdManager.isAdsEnabled();
        }
        return false;
    }

    /**
     * Gates are checked in order, and the first failing one returns false: ads enabled, the
     * "disablePostitials" preference, debug mode (which skips every later check), cached grid data
     * present with a non-negative interval, connection speed, a cooldown after the last
     * interstitial, and finally the postitial interval.
     */
    @Override
    public boolean canShowPostitial() {
        if (!mttAdManager.isAdsEnabled()) {
            return false;
        }

        if (this.activity.getSharedPreferences(this.activity.getPreferencesName(), Context.MODE_PRIVATE).getBoolean("disablePostitials",
                false)) {
            return false;
        }

        if (isInDebugMode()) {
            return true;
        }

        GridPostitial postitial = null;
        try {
            // A read failure is swallowed and leaves postitial null, which blocks postitials
            // below.
            postitial = Util.readData(this.activity, "jsonResponse", GridPostitial.class);

        } catch (IOException e) {
        }

        if (postitial == null) {
            return false;
        }

        if (postitial.postitialIntervalSeconds < 0) {
            return false;
        }

        if (postitial.dontShowFullPageAdsOnSlowConnection && !Connectivity.isFastConnection(this.activity)) {
            return false;
        }

        Interstitial interstitial = mttAdManager.getInterstitial();
        if (interstitial != null) {
            // Avoids stacking a postitial right after an interstitial: with a timespan of 30
            // seconds and an interstitial shown 10 seconds ago, 10000 is below 30000 and the
            // postitial is refused.
            long now = System.currentTimeMillis();
            long last = interstitial.getLastAdShown();
            if (now - last < interstitial.getAdFullScreenTimespan() * 1000l) {
                return false;
            }
        }

        SharedPreferences sp = getPostitialSharedPrefs();
        // With no stored timestamp the default 0 makes the elapsed time huge, so the first
        // postitial passes; otherwise with an interval of 300 seconds and the last one shown 200
        // seconds ago, 200000 is below 300000 and the result is false.
        return System.currentTimeMillis() - sp.getLong("lastPostitialShown", 0) >= postitial.postitialIntervalSeconds * 1000l;
    }

    @Override
    public void logEvent(String name, Object... params) {
    }

    @Override
    public void setupBackground(boolean show) {

    }

    @Override
    public void stopDrawing() {

    }

    @Override
    public void startDrawing() {

    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public void houseAdClicked() {
        // A house ad click is reported to Unity as an offline banner press with an empty click
        // URL.
        onOfflineBannerAdPress("");
    }

    protected void onInterstitialHide() {
        this.activity.resumeUnity();
    }

    protected void onInterstitialShow() {
        this.activity.pauseUnity();
    }

    @Override
    public void softResume() {
        // Resuming shows banners again and resumes Unity; softPause does the reverse pair, hiding
        // ads and pausing Unity.
        this.mttAdManager.showAds();
        onInterstitialHide();
    }

    @Override
    public void softPause() {
        this.mttAdManager.hideAds();
        onInterstitialShow();
    }

    @Override
    public void removeOtherViews() {

    }

    @Override
    public boolean shouldStartAdsImmediately() {
        return true;
    }

    @Override
    public void addOnWindowFocusChangedListener(BaseAdManager.OnWindowFocusChangedListener listener) {

    }

    @Override
    public void removeOnWindowFocusChangedListener(BaseAdManager.OnWindowFocusChangedListener listener) {

    }

    @Override
    public void addStartActivityIntercept(BaseAdManager.StartActivityIntercept intercept) {

    }

    @Override
    public void removeStartActivityIntercept(BaseAdManager.StartActivityIntercept intercept) {

    }

    @Override
    public void addFindContentIntercept(BaseAdManager.FindContentIntercept intercept) {
    }

    @Override
    public void removeFindContentIntercept(BaseAdManager.FindContentIntercept intercept) {

    }

    @Override
    public boolean canShowPremium() {
        return mttAdManager.isAdsEnabled();
    }

    @Override
    public boolean isFloater(Set<String> keywords) {
        // Null keywords count as not a floater instead of failing.
        return (keywords != null) && keywords.contains("o7_ad_pos_idle_anims");
    }

    @Override
    public boolean positionInKeywords(final String position, final Set<String> keywords) {
        return keywords.contains(position);
    }

    @Override
    public void premiumShown() {

    }

    @Override
    public int getFloaterID() {
        return R.id.floater;
    }

    @Override
    public int getPremiumID() {
        return 0;
    }

    @Override
    public void interstitialWasNotShown() {
        // Tells Unity the interstitial did not appear so it can treat the native dialog as
        // cancelled.
        UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
    }

    @Override
    public int getExchangeRate(String productID) {
        // Returns 0 when no pack matches or when any exception occurs, including missing data, a
        // null pack list or a pack with no items. Matching ignores case and the first matching
        // pack wins, e.g. productID "pack1" matching id "PACK1" returns that pack's first item
        // amount.
        int rate = 0;
        try {
            ExchangeRate exchangeRate = Util.readData(this.activity, "jsonResponse", ExchangeRate.class);
            for (ExchangeRate.ItemData item : exchangeRate.iapuPacks) {
                if (productID.equalsIgnoreCase(item.id)) {
                    rate = item.items.get(0).amount;
                    break;
                }
            }

        } catch (Exception e) {
        }

        return rate;
    }

    @Override
    public void gotClipPoints(ClipProvider clipProvider, int points) {
        JsonObject jsonObject = new JsonObject();
        // Sends a one-field JSON object keyed by provider ID, e.g. a provider ID "x" with 5 points
        // becomes {"x":5}.
        jsonObject.addProperty(clipProvider.getProviderID(), points);
        UnityHelper.unitySendMessage("_OnVideoClipCompletion", jsonObject.toString());
    }

    @Override
    public void clipLoaded() {
        JsonObject dataJ = new JsonObject();
        // Unity receives the clip amount plus whether a clip can only give the "GC" reward, as one
        // JSON object.
        dataJ.addProperty("amount", mttAdManager.getClipAmount());
        dataJ.addProperty("canGiveOnlyGC", mttAdManager.canClipOnlyGiveGC());
        UnityHelper.unitySendMessage("_SetVideoClipAvailable", dataJ.toString());
    }

    @Override
    public String getSharedPreferencesName() {
        // Returns null here, while getPreferencesName below supplies the actual preferences file
        // name.
        return null;
    }

    @Override
    public String getPreferencesName() {
        return UnityAdManagerCallback.getPreferencesName(this.activity);
    }

    /**
     * Static so the static isInDebugMode can find the same file without an instance; it holds the
     * "debugMode" and "disablePostitials" flags.
     */
    public static String getPreferencesName(Activity activity) {
        return activity.getPackageName() + "_preferences";
    }

    @Override
    public void gotPoints(OfferProvider offerProvider, int points) {
        // Points below the provider minimum are neither spent nor reported; otherwise they are
        // spent with the provider before Unity is told, keyed by provider ID.
        if (points >= offerProvider.getMinPoints()) {
            offerProvider.spendPoints(points);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(offerProvider.getProviderID(), points);
            UnityHelper.unitySendMessage("_OnExternalAppOfferCompletion", jsonObject.toString());
        }

    }

    @Override
    public void gotMiscPoints(String reason, int points) {
    }

    @Override
    public String getUserAgent() {
        return FunNetworks.getUserAgent();
    }

    @Override
    public boolean wardrobeItemExists(String itemId) {
        return false;
    }

    @Override
    public void interstitialLoaded() {
        // The loaded state reaches Unity as the string "true" through setInterstitialAdReady.
        this.setInterstitialAdReady(true);
    }

    @Override
    public void postitialShown() {
        // Stores the show time that canShowPostitial measures its interval from; commit writes
        // synchronously, so a check right after sees the new value. The retrieved counter is then
        // reset on the manager.
        SharedPreferences sp = getPostitialSharedPrefs();
        SharedPreferences.Editor e = sp.edit();
        e.putLong("lastPostitialShown", System.currentTimeMillis());
        e.commit();
        this.mttAdManager.resetPostitialRetrieved();
    }

    @Override
    public void interstitialShown() {

    }

    @Override
    public void postitialRetrieved() {
        // Counts the retrieval on the manager and tells Unity a postitial is ready.
        this.mttAdManager.incPostitialRetrieved();
        this.setPostitialAdReady(true);
        // The debug toast is posted with runOnUiThread so it is shown on the UI thread, and is
        // skipped once the activity is finishing.
        if (this.isInDebugMode() && !this.activity.isFinishing()) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UnityAdManagerCallback.this.activity.getApplicationContext(), "Loaded Postitials", Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
    }

    private SharedPreferences getPostitialSharedPrefs() {
        // Postitial pacing uses its own preferences file, separate from the "_preferences" file
        // that holds the debug and disable flags.
        return this.activity.getSharedPreferences("com.ixtenix.postitials", Context.MODE_PRIVATE);
    }

    @Override
    public Activity getActivity() {
        return this.activity;
    }

    @Override
    public void decMenuDisabled() {

    }

    @Override
    public void forceGridCheck() {
        // The activity field is declared as UnityHelper, so this test only fails when it is null.
        if (this.activity instanceof UnityHelper) {
            this.activity.getGridManager().gridCheck(true);
        }
    }

    @Override
    public String getAppName() {
        return null;
    }

    @Override
    public void incMenuDisabled() {

    }

    @Override
    public void setOnBackPressedListener(BaseAdManager.OnBackPressedListener listener) {

    }

    @Override
    public void addOnBackPressedListener(BaseAdManager.OnBackPressedListener listener) {
        // Duplicates are allowed, and remove deletes only one occurrence per call.
        backPressedListeners.add(listener);
    }

    @Override
    public void removeOnBackPressedListener(BaseAdManager.OnBackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    @Override
    public boolean isInDebugMode() {
        return isInDebugMode(this.activity);
    }

    public static boolean isInDebugMode(Activity activity) {
        // RC builds are never in debug mode; other builds follow the "debugMode" preference,
        // defaulting to false.
        if (!AppVersion.RC) {
            return activity.getSharedPreferences(getPreferencesName(activity), Context.MODE_PRIVATE).getBoolean("debugMode", false);
        }
        return false;
    }

    @Override
    public boolean isAppSoftPaused() {
        return false;
    }

    /**
     * Returns true as soon as one listener handles the press, so listeners registered later are
     * not called; with no listeners it returns false.
     */
    public boolean onBackButtonPressed() {
        for (BaseAdManager.OnBackPressedListener listener : backPressedListeners) {
            if (listener.onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public W3iSessionManager getW3iSessionManager() {
        return this.mttAdManager.getW3iSessionManager();
    }

    @Override
    public void logFirebaseEvent(String eventName, Bundle bundle) {
    }

    @Override
    public boolean ignoreInterstitialLoadInterval() {
        return true;
    }

    @Override
    public boolean useOffers() {
        return this.activity.getSettings().useOffers();
    }

    public void onOfflineBannerAdPress(final String clickActionUrl) {
        UnityHelper.unitySendMessage("_OnOfflineBannerAdPress", clickActionUrl);
    }

    public void setInterstitialAdReady(final boolean ready) {
        // The flag is sent to Unity as the text "true" or "false".
        UnityHelper.unitySendMessage("_SetInterstitialAdReady", Boolean.toString(ready));
    }

    public void setPostitialAdReady(final boolean ready) {
        UnityHelper.unitySendMessage("_SetPostitialAdReady", Boolean.toString(ready));
    }

    @Override
    public SharedPreferences getPreferences() {
        return this.activity.getPreferences();
    }

    public boolean quitWithCustomAd() {
        // Delegates the choice of quitting through a custom ad to the activity.
        return this.activity.quitWithCustomAd();
    }

    @Override
    public AdManager getAdManager() {
        return this.mttAdManager.getAdManager();
    }

    @Override
    public Interstitial getInterstitial() {
        return this.mttAdManager.getInterstitial();
    }
}

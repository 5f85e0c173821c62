/*
 * Builds two debug aids for the ads. setupProviderPreferenceList adds one list preference per
 * requested ProvidersList to a settings category; each list's entries and stored values are
 * provider names, and GRID_ORDER is the default. showDebugBtns posts to the UI thread a row of
 * three buttons at the top-left of the activity's content view. The row is tagged so that later
 * calls add nothing. What each button does comes entirely from the listeners passed in.
 */
package com.ixtenix.talkingfriends.gui;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;
import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;
import com.ixtenix.talkingfriends.offers.Offers;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads' debug aids: buttons over the game that show an interstitial, open the settings and show
 * a clip, and the settings' lists that pick one provider instead of the grid's order.
 */
public class AdsDebugUiUtils {
    /**
     * Tag of the button row; finding it in the content view means the row is already there.
     */
    private static final String DEBUG_BUTTONS = "adsDebugButtons";

    /** The provider lists the settings can offer, each kept under the preference its ads read. */
    public enum ProvidersList {
        BANNERS("Banners", "bannerProvidersManualList"),
        /**
         * Shares its preference key with REWARDED_INTERSTITIALS, so a choice in either list is
         * written to the same setting.
         */
        INTERSTITIALS("Interstitials", "interstitialProvidersManualList"),
        /** The interstitials that play a clip (S2S "_clip" ones), picked like the other interstitials. */
        REWARDED_INTERSTITIALS("Rewarded interstitials", "interstitialProvidersManualList"),
        VAST("Video ads", "vastProvidersManualList"),
        OFFERS("Offer walls", "offerProvidersManualList");

        final String title;
        final String key;

        ProvidersList(String title, String key) {
            this.title = title;
            this.key = key;
        }

        /**
         * Each call builds its names from the current sources. OFFERS is the only kind that
         * reaches the default branch.
         */
        String[] providers() {
            switch (this) {
                case BANNERS:
                    return BaseAdManager.availableProviders;
                case INTERSTITIALS:
                    return BaseInterstitial.getAvailableProviders();
                case REWARDED_INTERSTITIALS:
                    // GRID_ORDER comes first, followed by the "_clip" providers in their original
                    // order. For example, available names "a" and "b_clip" give GRID_ORDER and
                    // "b_clip".
                    List<String> clips = new ArrayList<String>();
                    clips.add(BaseAdManager.GRID_ORDER);
                    for (String name : BaseInterstitial.getAvailableProviders()) {
                        if (name.endsWith("_clip")) {
                            clips.add(name);
                        }
                    }
                    return clips.toArray(new String[0]);
                case VAST:
                    return S2SVideoManager.getAvailableProviders();
                default:
                    return Offers.PROVIDER_NAMES;
            }
        }
    }

    /** Adds a list for each kind to the category of the settings screen; the grid's order is the default. */
    public static void setupProviderPreferenceList(PreferenceActivity activity, String categoryKey,
            ProvidersList... lists) {
        // categoryKey must name a category on this screen; otherwise category is null and the
        // first addPreference throws.
        PreferenceCategory category = (PreferenceCategory) activity.findPreference(categoryKey);
        for (ProvidersList list : lists) {
            String[] providers = list.providers();
            ListPreference pref = new ListPreference(activity);
            pref.setKey(list.key);
            pref.setTitle(list.title);
            // ListPreference replaces %s with the currently selected entry, so the summary shows
            // the choice.
            pref.setSummary("%s");
            pref.setEntries(providers);
            // Entries and values are the same array, so the stored value is the provider name
            // itself.
            pref.setEntryValues(providers);
            pref.setDefaultValue(BaseAdManager.GRID_ORDER);
            category.addPreference(pref);
        }
    }

    /** Adds the three buttons over the activity's content, once. */
    public static void showDebugBtns(final View.OnClickListener showAd, final View.OnClickListener editSettings,
            final View.OnClickListener showClip, AdInterfaces.AdManagerCallback callback) {
        final Activity activity = callback.getActivity();
        // The views are built and attached on the UI thread, because Android views must be changed
        // there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                // Stops a repeated call from stacking a second row of buttons.
                if (content.findViewWithTag(DEBUG_BUTTONS) != null) {
                    return;
                }
                LinearLayout buttons = new LinearLayout(activity);
                buttons.setTag(DEBUG_BUTTONS);
                buttons.addView(button(activity, "Show ad", showAd));
                buttons.addView(button(activity, "Settings", editSettings));
                buttons.addView(button(activity, "Show clip", showClip));
                // Gravity in the layout params pins the row to the top-left, over the game's
                // views.
                content.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
            }
        });
    }

    private static Button button(Activity activity, String text, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }
}

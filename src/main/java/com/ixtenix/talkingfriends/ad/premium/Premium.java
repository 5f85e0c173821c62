package com.ixtenix.talkingfriends.ad.premium;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.custom.O7AdListener;
import com.ixtenix.talkingfriends.ad.custom.O7AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The premium (house) ad, shown as the floater in the app's floater view: it is loaded from the
 * house-ad server that the grid's banner list names, shown at a floater placement and hidden again.
 * Its last show counts for the full-page cap with the other full-page ads.
 */
public class Premium {

    /** Told when an ad has loaded. */
    public interface AdLoadedListener {
        void adLoaded();
    }

    /** The caller's own view of one show. */
    public interface Listener {
    }

    private static class Grid implements NonObfuscatable {
        public List<String> adProviderPriority = new ArrayList<String>();
    }

    private AdInterfaces.FloaterListener floaterListener;
    private O7AdView adView;
    private volatile boolean loading;
    private volatile boolean loaded;
    private boolean shown;
    private AdLoadedListener adLoadedListener;

    /** The app's news manager may be null; the floater comes from the house-ad server alone. */
    public Premium(SoftNewsManager newsManager) {
    }

    /** The time the premium ad was last shown, 0 when never. */
    public static long getLastAdShown(Activity activity) {
        return activity.getSharedPreferences("prefs", 0).getLong("Premium.lastPremiumShown", 0);
    }

    public void setFloaterListener(AdInterfaces.FloaterListener floaterListener) {
        this.floaterListener = floaterListener;
    }

    private static AdInterfaces.UnityAdManagerCallback callback() {
        return (AdInterfaces.UnityAdManagerCallback) AdManager.getAdManagerCallback();
    }

    /** The house-ad server of the stored grid's banner list ("<house key>[p]:<url>"), null when none. */
    private static String houseAdUrl(Activity activity) {
        try {
            Grid grid = Util.readData(activity, "jsonResponse", Grid.class);
            String key = BaseAdManager.AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US);
            for (String entry : grid.adProviderPriority) {
                String lower = entry.toLowerCase(Locale.US);
                if (lower.startsWith(key + ":") || lower.startsWith(key + "p:")) {
                    return entry.substring(entry.indexOf(':') + 1);
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    /** Loads an ad into the floater view (hidden until shown); the listener hears when it has loaded. */
    public void loadAd(final AdLoadedListener listener) {
        if (loading || loaded || AdManager.getAdManagerCallback() == null) {
            return;
        }
        final Activity activity = AdManager.getAdManagerCallback().getActivity();
        final String url = houseAdUrl(activity);
        if (url == null) {
            return;
        }
        loading = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup floater = (ViewGroup) activity.findViewById(callback().getFloaterID());
                adLoadedListener = listener;
                if (adView == null) {
                    adView = new O7AdView(activity, new O7AdListener() {
                        @Override
                        public void onOk(O7AdView view) {
                            loading = false;
                            loaded = true;
                            adLoadedListener.adLoaded();
                        }

                        @Override
                        public void onFailed(O7AdView view, String cause, Exception exception) {
                            loading = false;
                        }

                        @Override
                        public void onClick() {
                            hideAd();
                        }
                    }, 320);
                    floater.setVisibility(View.GONE);
                    floater.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                adView.setURL(url, false);
                adView.nextAd();
            }
        });
    }

    /** Shows the loaded ad when the placement is a floater one and the app allows it; false when nothing shows. */
    public boolean showAd(String placementId, Listener listener) {
        final AdInterfaces.UnityAdManagerCallback callback = AdManager.getAdManagerCallback() == null ? null : callback();
        if (!loaded || callback == null || !callback.canShowPremium()
                || !callback.isFloater(Collections.singleton(placementId))) {
            return false;
        }
        loaded = false;
        final Activity activity = AdManager.getAdManagerCallback().getActivity();
        activity.getSharedPreferences("prefs", 0).edit().putLong("Premium.lastPremiumShown", System.currentTimeMillis()).apply();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(callback.getFloaterID()).setVisibility(View.VISIBLE);
                shown = true;
                callback.premiumShown();
                if (floaterListener != null) {
                    floaterListener.floaterShown();
                }
            }
        });
        return true;
    }

    public void hideAd() {
        if (AdManager.getAdManagerCallback() == null) {
            return;
        }
        final Activity activity = AdManager.getAdManagerCallback().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shown) {
                    shown = false;
                    activity.findViewById(callback().getFloaterID()).setVisibility(View.GONE);
                    if (floaterListener != null) {
                        floaterListener.floaterHidden();
                    }
                }
            }
        });
    }
}

/*
 * Stand-in for the MoPub SDK's interstitial. load reports onInterstitialLoaded on the main thread, or
 * MISSING_AD_UNIT_ID without an ad unit id or Activity; show opens the plain full-screen placeholder
 * over the activity: onInterstitialShown when shown, onInterstitialClicked on a tap,
 * onInterstitialDismissed when closed. A shown ad is used up. Keywords change nothing here.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import adplaceholder.Placeholder;

/**
 * Load succeeds whenever an Activity and a non-empty ad unit id exist, and show opens a local
 * placeholder; no ad is requested, unlike the MoPub SDK, which fetches one from its servers and
 * can fail with NO_FILL.
 */
public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity activity;
    private final String adUnitId;
    private InterstitialAdListener listener;
    private volatile boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Keywords are dropped here, while the MoPub SDK sends them with its ad request.
     */
    public void setKeywords(String keywords) {
    }

    public void load() {
        final boolean fill = activity != null && !TextUtils.isEmpty(adUnitId);
        final InterstitialAdListener l = listener;
        Placeholder.post(new Runnable() {
            public void run() {
                ready = fill;
                if (l == null) {
                    return;
                }
                if (fill) {
                    l.onInterstitialLoaded(MoPubInterstitial.this);
                } else {
                    l.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        final InterstitialAdListener l = listener;
        Placeholder.show(activity, "MoPub interstitial\n" + adUnitId, 0xFFC62828, new View.OnClickListener() {
            public void onClick(View v) {
                if (l != null) {
                    l.onInterstitialClicked(MoPubInterstitial.this);
                }
            }
        }, new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (l != null) {
                    l.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        }, new Runnable() {
            public void run() {
                if (l != null) {
                    l.onInterstitialShown(MoPubInterstitial.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        ready = false;
        listener = null;
    }
}

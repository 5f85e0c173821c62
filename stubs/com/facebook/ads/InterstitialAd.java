/*
 * Stand-in for the Facebook Audience Network interstitial. loadAd reports onAdLoaded on the main
 * thread, or AdError.INTERNAL_ERROR without a placement id or Context; show opens the plain
 * full-screen placeholder over the activity: onInterstitialDisplayed when shown, onAdClicked on a tap,
 * onInterstitialDismissed when closed. A shown ad is used up.
 */
package com.facebook.ads;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import adplaceholder.Placeholder;

public final class InterstitialAd implements Ad {

    private final Context context;
    private final String placementId;
    private InterstitialAdListener adListener;
    private volatile boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        // Unlike the Audience Network SDK, which requests an ad from its servers and can fail with
        // no fill, this stub fills whenever it has a Context and a non-empty placement id, so the
        // outcome depends only on those two values.
        final boolean fill = context != null && !TextUtils.isEmpty(placementId);
        final InterstitialAdListener listener = adListener;
        Placeholder.post(new Runnable() {
            public void run() {
                loaded = fill;
                if (listener == null) {
                    return;
                }
                if (fill) {
                    listener.onAdLoaded(InterstitialAd.this);
                } else {
                    listener.onError(InterstitialAd.this, AdError.INTERNAL_ERROR);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded || !(context instanceof Activity)) {
            return false;
        }
        loaded = false;
        final InterstitialAdListener listener = adListener;
        Placeholder.show((Activity) context, "Audience Network interstitial\n" + placementId, 0xFF3B5998,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAdClicked(InterstitialAd.this);
                        }
                    }
                }, new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onInterstitialDismissed(InterstitialAd.this);
                        }
                    }
                }, new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onInterstitialDisplayed(InterstitialAd.this);
                        }
                    }
                });
        return true;
    }

    public void destroy() {
        loaded = false;
        adListener = null;
    }
}

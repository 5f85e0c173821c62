/*
 * Stand-in for the Google Mobile Ads interstitial. loadAd reports onAdLoaded on the main thread, or
 * ERROR_CODE_INVALID_REQUEST without an ad unit id or Context; show opens the plain full-screen
 * placeholder over the activity: onAdOpened when shown, onAdLeftApplication on a tap, onAdClosed when
 * closed. A shown ad is used up.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import adplaceholder.Placeholder;

public final class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener adListener = new AdListener() {
    };
    private volatile boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final boolean fill = context != null && !TextUtils.isEmpty(adUnitId);
        final AdListener listener = adListener;
        Placeholder.post(new Runnable() {
            public void run() {
                loaded = fill;
                if (fill) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded || !(context instanceof Activity)) {
            return;
        }
        loaded = false;
        final AdListener listener = adListener;
        Placeholder.show((Activity) context, "AdMob interstitial\n" + adUnitId, 0xFF1565C0,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onAdLeftApplication();
                    }
                }, new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        listener.onAdClosed();
                    }
                }, new Runnable() {
                    public void run() {
                        listener.onAdOpened();
                    }
                });
    }
}

/*
 * Stand-in for the Millennial Media SDK's interstitial. load reports onLoaded on the main thread, or
 * error code 1 (bad request) without a placement id or Context; show opens the plain full-screen
 * placeholder over the activity: onShown when shown, onClicked on a tap, onClosed when closed. A shown
 * ad is used up.
 */
package com.millennialmedia;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import adplaceholder.Placeholder;

public final class InterstitialAd {

    public static final class InterstitialErrorStatus {
        private final int errorCode;

        InterstitialErrorStatus(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    public interface InterstitialListener {
        void onLoaded(InterstitialAd ad);

        void onLoadFailed(InterstitialAd ad, InterstitialErrorStatus status);

        void onShown(InterstitialAd ad);

        void onClosed(InterstitialAd ad);

        void onClicked(InterstitialAd ad);
    }

    private final String placementId;
    private InterstitialListener listener;
    private volatile boolean ready;

    private InterstitialAd(String placementId) {
        this.placementId = placementId;
    }

    /**
     * In the Millennial Media SDK, createInstance throws MMException when the SDK is not
     * initialized; this stub never throws.
     */
    public static InterstitialAd createInstance(String placementId) {
        return new InterstitialAd(placementId);
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * The SDK requests the interstitial from its ad server, and a request can fail for no fill.
     * Here any non-empty placement id with a Context succeeds after a main-thread post, with no
     * network use.
     */
    public void load(Context context) {
        final boolean fill = context != null && !TextUtils.isEmpty(placementId);
        final InterstitialListener l = listener;
        Placeholder.post(new Runnable() {
            public void run() {
                ready = fill;
                if (l == null) {
                    return;
                }
                if (fill) {
                    l.onLoaded(InterstitialAd.this);
                } else {
                    l.onLoadFailed(InterstitialAd.this, new InterstitialErrorStatus(1));
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Context context) {
        if (!ready || !(context instanceof Activity)) {
            return;
        }
        ready = false;
        final InterstitialListener l = listener;
        Placeholder.show((Activity) context, "Millennial Media interstitial\n" + placementId, 0xFF2E7D32,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (l != null) {
                            l.onClicked(InterstitialAd.this);
                        }
                    }
                }, new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (l != null) {
                            l.onClosed(InterstitialAd.this);
                        }
                    }
                }, new Runnable() {
                    public void run() {
                        if (l != null) {
                            l.onShown(InterstitialAd.this);
                        }
                    }
                });
    }
}

/*
 * Stand-in for the Supersonic mediation SDK's interstitial (static). initInterstitial starts it with
 * the app key; the listener hears on the main thread. loadInterstitial reports onInterstitialReady, or
 * onInterstitialLoadFailed(ERROR_INVALID_REQUEST) when it was not started with an Activity and an app
 * key; showInterstitial opens the plain full-screen placeholder over that activity:
 * onInterstitialOpen when shown, onInterstitialClick on a tap, onInterstitialClose when closed. A shown
 * ad is used up.
 */
package com.supersonic.mediationsdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import adplaceholder.Placeholder;

public final class Supersonic {

    public static final int ERROR_NO_FILL = 1;
    public static final int ERROR_INVALID_REQUEST = 2;

    public interface InterstitialListener {
        void onInterstitialReady();

        void onInterstitialLoadFailed(int errorCode);

        void onInterstitialOpen();

        void onInterstitialClose();

        void onInterstitialClick();
    }

    private static volatile Activity activity;
    private static volatile String appKey;
    private static volatile InterstitialListener listener;
    private static volatile boolean ready;

    private Supersonic() {
    }

    public static void initInterstitial(Activity activity, String appKey, String userId) {
        Supersonic.activity = activity;
        Supersonic.appKey = appKey;
    }

    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    public static void loadInterstitial() {
        final boolean fill = activity != null && !TextUtils.isEmpty(appKey);
        Placeholder.post(new Runnable() {
            public void run() {
                ready = fill;
                InterstitialListener l = listener;
                if (l == null) {
                    return;
                }
                if (fill) {
                    l.onInterstitialReady();
                } else {
                    l.onInterstitialLoadFailed(ERROR_INVALID_REQUEST);
                }
            }
        });
    }

    public static boolean isInterstitialReady() {
        return ready;
    }

    public static void showInterstitial() {
        if (!ready) {
            return;
        }
        ready = false;
        final InterstitialListener l = listener;
        Placeholder.show(activity, "Supersonic\n" + appKey, 0xFF4527A0, new View.OnClickListener() {
            public void onClick(View v) {
                if (l != null) {
                    l.onInterstitialClick();
                }
            }
        }, new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (l != null) {
                    l.onInterstitialClose();
                }
            }
        }, new Runnable() {
            public void run() {
                if (l != null) {
                    l.onInterstitialOpen();
                }
            }
        });
    }
}

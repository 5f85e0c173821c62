/*
 * Stand-in for the Chartboost SDK (static). It starts with an app id and signature and reports to its
 * delegate on the main thread. cacheInterstitial caches a location once the delegate wants it
 * (didCacheInterstitial), or fails with INTERNAL when it was started without an app id or signature,
 * or asked for no location; showInterstitial shows a cached location as the plain full-screen
 * placeholder over the activity of the latest onCreate/onStart (didClickInterstitial on a tap,
 * didCloseInterstitial and didDismissInterstitial when closed) and fails with NO_AD_FOUND without one.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import adplaceholder.Placeholder;

public final class Chartboost {

    private static volatile boolean started;
    private static volatile boolean hideSystemUI;
    private static volatile ChartboostDelegate delegate = new ChartboostDelegate() {
    };
    private static volatile Activity activity;
    private static Dialog shown;
    private static final Set<String> cached = Collections.synchronizedSet(new HashSet<String>());

    private Chartboost() {
    }

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Chartboost.activity = activity;
        started = !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSignature);
    }

    /** The stand-in logs nothing. */
    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setShouldHideSystemUI(boolean hide) {
        hideSystemUI = hide;
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        Chartboost.delegate = delegate;
    }

    public static void onCreate(Activity activity) {
        Chartboost.activity = activity;
    }

    public static void onStart(Activity activity) {
        Chartboost.activity = activity;
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
        if (activity == Chartboost.activity) {
            if (shown != null) {
                shown.dismiss();
            }
            Chartboost.activity = null;
        }
    }

    public static void cacheInterstitial(final String location) {
        Placeholder.post(new Runnable() {
            public void run() {
                if (!started || TextUtils.isEmpty(location)) {
                    delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.INTERNAL);
                } else if (delegate.shouldRequestInterstitial(location)) {
                    cached.add(location);
                    delegate.didCacheInterstitial(location);
                }
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return cached.contains(location);
    }

    public static void showInterstitial(final String location) {
        Placeholder.post(new Runnable() {
            public void run() {
                if (activity == null || !cached.contains(location)) {
                    delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
                    return;
                }
                if (!delegate.shouldDisplayInterstitial(location)) {
                    return;
                }
                cached.remove(location);
                shown = Placeholder.show(activity, "Chartboost\n" + location, 0xFF37474F, new View.OnClickListener() {
                    public void onClick(View v) {
                        delegate.didClickInterstitial(location);
                    }
                }, new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        shown = null;
                        delegate.didCloseInterstitial(location);
                        delegate.didDismissInterstitial(location);
                    }
                }, null);
                if (hideSystemUI) {
                    shown.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        });
    }
}

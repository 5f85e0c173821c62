/*
 * Stand-in for the AppLovin SDK's interstitial. load reports adLoaded on the main thread, or
 * adFailedToLoad(ERROR_INVALID_REQUEST) without an SDK (or one started without an SDK key or Context)
 * or Activity; show opens the plain full-screen placeholder over the activity: adDisplayed when
 * shown, adClicked on a tap, adHidden when closed. A shown ad is used up.
 */
package com.applovin.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import adplaceholder.Placeholder;

public final class AppLovinInterstitialAd {

    public static final int ERROR_NO_FILL = 1;
    public static final int ERROR_INVALID_REQUEST = 2;

    public interface Listener {
        void adLoaded();

        void adFailedToLoad(int errorCode);

        void adDisplayed();

        void adHidden();

        void adClicked();
    }

    private final AppLovinSdk sdk;
    private final Activity activity;
    private Listener listener;
    private volatile boolean ready;

    public AppLovinInterstitialAd(AppLovinSdk sdk, Activity activity) {
        this.sdk = sdk;
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        final boolean fill = sdk != null && !TextUtils.isEmpty(sdk.sdkKey) && activity != null;
        final Listener l = listener;
        Placeholder.post(new Runnable() {
            public void run() {
                ready = fill;
                if (l == null) {
                    return;
                }
                if (fill) {
                    l.adLoaded();
                } else {
                    l.adFailedToLoad(ERROR_INVALID_REQUEST);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        final Listener l = listener;
        Placeholder.show(activity, "AppLovin\n" + sdk.sdkKey, 0xFF00838F, new View.OnClickListener() {
            public void onClick(View v) {
                if (l != null) {
                    l.adClicked();
                }
            }
        }, new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (l != null) {
                    l.adHidden();
                }
            }
        }, new Runnable() {
            public void run() {
                if (l != null) {
                    l.adDisplayed();
                }
            }
        });
    }
}

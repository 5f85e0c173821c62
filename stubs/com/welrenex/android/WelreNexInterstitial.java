/*
 * Stand-in for the welrenex network SDK's full-screen ad. loadAd reports adLoaded on the main thread,
 * or adFailedToLoad without a publisher id or Activity; show opens the plain full-screen placeholder
 * over the activity: adShown when shown, adClicked on a tap, adClosed when closed. A shown ad is used up.
 */
package com.welrenex.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import adplaceholder.Placeholder;

public final class WelreNexInterstitial {

    public interface Listener {
        void adLoaded();

        void adFailedToLoad();

        void adShown();

        void adClicked();

        void adClosed();
    }

    private final Activity activity;
    private String pubId;
    private Listener listener;
    private volatile boolean ready;

    public WelreNexInterstitial(Activity activity) {
        this.activity = activity;
    }

    public void loadAd(String pubId, final Listener listener) {
        this.pubId = pubId;
        this.listener = listener;
        final boolean fill = activity != null && !TextUtils.isEmpty(pubId);
        Placeholder.post(new Runnable() {
            public void run() {
                ready = fill;
                if (fill) {
                    listener.adLoaded();
                } else {
                    listener.adFailedToLoad();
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
        Placeholder.show(activity, "WelreNex\n" + pubId, 0xFF00695C, new View.OnClickListener() {
            public void onClick(View v) {
                l.adClicked();
            }
        }, new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                l.adClosed();
            }
        }, new Runnable() {
            public void run() {
                l.adShown();
            }
        });
    }
}

/*
 * Stand-in for the InMobi SDK's interstitial. load reports onAdLoadSucceeded on the main thread, or
 * REQUEST_INVALID for a placement id that is not positive or no Context; show opens the plain
 * full-screen placeholder over the activity: onAdDisplayed when shown, onAdInteraction on a tap,
 * onAdDismissed when closed. A shown ad is used up.
 */
package com.inmobi.ads;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import adplaceholder.Placeholder;

public final class InMobiInterstitial {

    public interface InterstitialAdListener {
        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdDismissed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);
    }

    private final Context context;
    private final long placementId;
    private final InterstitialAdListener listener;
    private volatile boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    /**
     * The InMobi SDK fetches the ad from its servers and can report NO_FILL or a network error.
     * Here NO_FILL never occurs: a non-null Context with a positive placement id always succeeds
     * after one post to the main thread.
     */
    public void load() {
        final boolean fill = context != null && placementId > 0;
        Placeholder.post(new Runnable() {
            public void run() {
                ready = fill;
                if (fill) {
                    listener.onAdLoadSucceeded(InMobiInterstitial.this);
                } else {
                    listener.onAdLoadFailed(InMobiInterstitial.this,
                            new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID));
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready || !(context instanceof Activity)) {
            return;
        }
        ready = false;
        Placeholder.show((Activity) context, "InMobi interstitial\n" + placementId, 0xFFE65100,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onAdInteraction(InMobiInterstitial.this, new HashMap<Object, Object>());
                    }
                }, new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        listener.onAdDismissed(InMobiInterstitial.this);
                    }
                }, new Runnable() {
                    public void run() {
                        listener.onAdDisplayed(InMobiInterstitial.this);
                    }
                });
    }
}

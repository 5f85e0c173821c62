/*
 * Stand-in for the InMobi SDK's banner view. load fills it with a plain placeholder (the network's
 * name and the placement id) and reports onAdLoadSucceeded on the main thread; a placement id that is
 * not positive gets REQUEST_INVALID. A tap reports onAdInteraction. It loads only when load() is called.
 */
package com.inmobi.ads;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import adplaceholder.Placeholder;

public final class InMobiBanner extends TextView {

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner banner);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }

    private final long placementId;
    private BannerAdListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /** This stand-in never refreshes by itself. */
    public void setEnableAutoRefresh(boolean enabled) {
    }

    public void load() {
        final BannerAdListener l = listener;
        Placeholder.post(new Runnable() {
            public void run() {
                if (placementId <= 0) {
                    if (l != null) {
                        l.onAdLoadFailed(InMobiBanner.this,
                                new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID));
                    }
                    return;
                }
                Placeholder.fill(InMobiBanner.this, "InMobi\n" + placementId, 0xFFE65100, new OnClickListener() {
                    public void onClick(View v) {
                        if (l != null) {
                            l.onAdInteraction(InMobiBanner.this, new HashMap<Object, Object>());
                        }
                    }
                });
                if (l != null) {
                    l.onAdLoadSucceeded(InMobiBanner.this);
                }
            }
        });
    }
}

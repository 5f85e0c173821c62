/*
 * Stand-in for the welrenex banner network SDK's banner view. loadAd fills it with a plain placeholder
 * (the network's name and the publisher id) and reports adLoaded, then adImpression, on the main
 * thread; without a publisher id it reports adFailedToLoad. The placeholder plays no video.
 */
package com.welrenex.android;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import adplaceholder.Placeholder;

public class WelreNexBannerView extends TextView {

    public WelreNexBannerView(Context context) {
        super(context);
    }

    /** Nothing to set up for the placeholder once the view is in the activity's layout. */
    public void onAttached(Activity activity) {
    }

    public void loadAd(final String pubId, int adType, final AdEventsListener listener) {
        Placeholder.post(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(pubId)) {
                    listener.adFailedToLoad();
                    return;
                }
                Placeholder.fill(WelreNexBannerView.this, "WelreNex\n" + pubId, 0xFF00695C, null);
                listener.adLoaded();
                listener.adImpression();
            }
        });
    }
}

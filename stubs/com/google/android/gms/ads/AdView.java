/*
 * Stand-in for the Google Mobile Ads banner view. loadAd fills it with a plain placeholder (the
 * network's name and the ad unit id, at the ad size) and reports onAdLoaded on the main thread;
 * without an ad unit id or size it reports ERROR_CODE_INVALID_REQUEST. A tap reports onAdOpened.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import adplaceholder.Placeholder;

public class AdView extends TextView {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener = new AdListener() {
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final String unitId = adUnitId;
        final AdSize size = adSize;
        final AdListener listener = adListener;
        Placeholder.post(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(unitId) || size == null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                Placeholder.fill(AdView.this, "AdMob\n" + unitId, 0xFF1565C0, size.height, new OnClickListener() {
                    public void onClick(View v) {
                        listener.onAdOpened();
                    }
                });
                listener.onAdLoaded();
            }
        });
    }
}

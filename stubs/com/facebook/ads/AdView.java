/*
 * Stand-in for the Facebook Audience Network banner view. loadAd fills it with a plain placeholder
 * (the network's name and the placement id, at the size's height) and reports onAdLoaded on the main
 * thread; without a placement id or size it reports AdError.INTERNAL_ERROR. A tap reports onAdClicked.
 */
package com.facebook.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import adplaceholder.Placeholder;

public class AdView extends TextView implements Ad {

    private final String placementId;
    private final AdSize adSize;
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        final AdListener listener = adListener;
        Placeholder.post(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(placementId) || adSize == null) {
                    if (listener != null) {
                        listener.onError(AdView.this, AdError.INTERNAL_ERROR);
                    }
                    return;
                }
                Placeholder.fill(AdView.this, "Audience Network\n" + placementId, 0xFF3B5998, adSize.height,
                        new OnClickListener() {
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onAdClicked(AdView.this);
                                }
                            }
                        });
                if (listener != null) {
                    listener.onAdLoaded(AdView.this);
                }
            }
        });
    }

    public void destroy() {
        adListener = null;
        setText(null);
        setOnClickListener(null);
    }
}

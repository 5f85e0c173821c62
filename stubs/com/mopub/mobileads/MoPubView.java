/*
 * Stand-in for the MoPub SDK's banner view. loadAd fills it with a plain placeholder (the network's
 * name and the ad unit id) and reports onBannerLoaded on the main thread; without an ad unit id it
 * reports MISSING_AD_UNIT_ID. A tap reports onBannerClicked. It loads only when loadAd() is called;
 * test mode and keywords change nothing here, with no ad server to send them to.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import adplaceholder.Placeholder;

public class MoPubView extends TextView {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private String adUnitId;
    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setTesting(boolean testing) {
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void setKeywords(String keywords) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd() {
        final String unitId = adUnitId;
        final BannerAdListener l = listener;
        Placeholder.post(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(unitId)) {
                    if (l != null) {
                        l.onBannerFailed(MoPubView.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                    }
                    return;
                }
                Placeholder.fill(MoPubView.this, "MoPub\n" + unitId, 0xFFC62828, new OnClickListener() {
                    public void onClick(View v) {
                        if (l != null) {
                            l.onBannerClicked(MoPubView.this);
                        }
                    }
                });
                if (l != null) {
                    l.onBannerLoaded(MoPubView.this);
                }
            }
        });
    }
}

package com.ixtenix.talkingfriends.ad;

import android.view.View;

/**
 * The "NoBanner" grid entry: a provider that always "loads" and shows nothing, so the banner slot
 * stays empty for its turn. It has no grid name of its own, so no fingerprint.
 */
public class NoBannerAdProvider extends AdProviderBase {

    public NoBannerAdProvider(BaseAdManager adManager) {
        super(adManager);
    }

    @Override
    protected View getAdView() {
        return null;
    }

    @Override
    public boolean requestFreshAd() {
        return true;
    }
}

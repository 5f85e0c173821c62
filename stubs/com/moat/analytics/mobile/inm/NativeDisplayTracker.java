/*
 * Stand-in for the Moat viewability library's display tracker (com.moat.analytics.mobile.inm): tracking
 * starts only for an ad id and a shown view.
 */
package com.moat.analytics.mobile.inm;

import android.view.View;

import java.util.Map;

public class NativeDisplayTracker {
    private final View view;
    private final String adId;

    NativeDisplayTracker(View view, String adId) {
        this.view = view;
        this.adId = adId;
    }

    public boolean track(Map<String, String> params) {
        return adId != null && view.isShown();
    }

    public void stopTracking() {
    }
}

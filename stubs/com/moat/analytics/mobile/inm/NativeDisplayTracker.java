/*
 * Stand-in for the Moat viewability library's display tracker (com.moat.analytics.mobile.inm). It keeps
 * whether it is tracking; tracking starts only for an ad id and a shown view.
 */
package com.moat.analytics.mobile.inm;

import android.view.View;

import java.util.Map;

public class NativeDisplayTracker {
    private final View view;
    private final String adId;
    private boolean tracking;

    NativeDisplayTracker(View view, String adId) {
        this.view = view;
        this.adId = adId;
    }

    public boolean track(Map<String, String> params) {
        tracking = adId != null && view.isShown();
        return tracking;
    }

    public void stopTracking() {
        tracking = false;
    }
}

/*
 * Stand-in for the Moat viewability library's factory (com.moat.analytics.mobile.inm.MoatFactory, as bundled
 * with InMobi). Moat's measurement service is not rebuilt: the factory hands out plain trackers.
 */
package com.moat.analytics.mobile.inm;

import android.app.Activity;
import android.view.View;

public class MoatFactory {
    private MoatFactory() {
    }

    public static MoatFactory create(Activity activity) {
        return new MoatFactory();
    }

    public NativeDisplayTracker createNativeDisplayTracker(View view, String adId) {
        return new NativeDisplayTracker(view, adId);
    }
}

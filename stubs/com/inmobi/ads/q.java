/*
 * Stand-in for the InMobi SDK's internal impression tracker (com.inmobi.ads.q): the ads' views are
 * watched by its visibility tracker, and the first time a view is seen at least half on screen its ad's
 * impression callback a_2 runs.
 */
package com.inmobi.ads;

import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class q {
    interface a_2 {
        void a(View view, Object ad);
    }

    private static final int IMPRESSION_MIN_PERCENT = 50;

    private final bb tracker;
    private final Map<View, ag> ads = new LinkedHashMap<View, ag>();

    q(c.h options, bb tracker, final a_2 callback) {
        this.tracker = tracker;
        tracker.a(new bb.c() {
            @Override
            public void a(List<View> visibleViews, List<View> invisibleViews) {
                for (View view : visibleViews) {
                    ag ad = ads.get(view);
                    if (ad != null && !ad.c()) {
                        callback.a(view, ad);
                    }
                }
            }
        });
    }

    void a(View view, boolean isVideo, ag ad, c.h options) {
        ads.put(view, ad);
        tracker.a(view, ad, IMPRESSION_MIN_PERCENT);
    }

    /** Stops tracking the ad; returns its view, or null. */
    View a(ag ad) {
        for (View view : new ArrayList<View>(ads.keySet())) {
            if (ads.get(view) == ad) {
                ads.remove(view);
                tracker.a(ad);
                return view;
            }
        }
        return null;
    }

    boolean d() {
        return !ads.isEmpty();
    }

    void b() {
        tracker.start();
    }

    void a() {
        tracker.stop();
    }

    void e() {
        tracker.e();
        ads.clear();
    }
}

/*
 * Stand-in for the InMobi SDK's internal visibility tracker (com.inmobi.ads.bb). While it has views and is
 * not stopped, it checks each view every 100 ms with its check a_2 and reports the visible and the
 * invisible views to its listener c.
 */
package com.inmobi.ads;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

abstract class bb {
    interface a_2 {
        boolean a(View rootView, View view, int minPercentageViewed, Object ad);
    }

    interface c {
        void a(List<View> visibleViews, List<View> invisibleViews);
    }

    private static final int PERIOD_MS = 100;

    private final a_2 check;
    private final Map<View, Object> ads = new LinkedHashMap<View, Object>();
    private final Map<View, Integer> minPercentages = new LinkedHashMap<View, Integer>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private c listener;
    private boolean stopped;

    private final Runnable checkViews = new Runnable() {
        @Override
        public void run() {
            List<View> visible = new ArrayList<View>();
            List<View> invisible = new ArrayList<View>();
            for (Map.Entry<View, Object> entry : new ArrayList<Map.Entry<View, Object>>(ads.entrySet())) {
                View view = entry.getKey();
                boolean shown = check.a(rootView(), view, minPercentages.get(view), entry.getValue());
                (shown ? visible : invisible).add(view);
            }
            if (listener != null) {
                listener.a(visible, invisible);
            }
            schedule();
        }
    };

    bb(a_2 check) {
        this.check = check;
    }

    /** The root of the window the tracked views are in. */
    abstract View rootView();

    void a(View view, Object ad, int minPercentageViewed) {
        ads.put(view, ad);
        minPercentages.put(view, minPercentageViewed);
        schedule();
    }

    void a(Object ad) {
        for (View view : new ArrayList<View>(ads.keySet())) {
            if (ads.get(view) == ad) {
                ads.remove(view);
                minPercentages.remove(view);
            }
        }
    }

    void a(c listener) {
        this.listener = listener;
    }

    boolean h() {
        return !ads.isEmpty();
    }

    void start() {
        stopped = false;
        schedule();
    }

    void stop() {
        stopped = true;
        handler.removeCallbacks(checkViews);
    }

    void e() {
        stop();
        ads.clear();
        minPercentages.clear();
    }

    private void schedule() {
        handler.removeCallbacks(checkViews);
        if (!stopped && !ads.isEmpty()) {
            handler.postDelayed(checkViews, PERIOD_MS);
        }
    }
}

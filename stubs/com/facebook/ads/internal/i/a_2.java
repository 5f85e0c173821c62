/*
 * Stand-in for Facebook Audience Network's internal visibility helper (com.facebook.ads.internal.i): once
 * started, it checks the view every period and calls back each time at least the given percent of it is
 * on screen.
 */
package com.facebook.ads.internal.i;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class a_2 {
    public interface a_3 {
        void a();
    }

    private final View view;
    private final int minVisiblePercent;
    private final a_3 callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int periodMs = 1000;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            Rect visible = new Rect();
            long area = (long) view.getWidth() * view.getHeight();
            if (view.isShown() && area > 0 && view.getGlobalVisibleRect(visible)
                    && 100L * visible.width() * visible.height() >= minVisiblePercent * area) {
                callback.a();
            }
            handler.postDelayed(this, periodMs);
        }
    };

    public a_2(View view, int minVisiblePercent, a_3 callback) {
        this.view = view;
        this.minVisiblePercent = minVisiblePercent;
        this.callback = callback;
    }

    /** Sets the check period in milliseconds. */
    public void a(int periodMs) {
        this.periodMs = periodMs;
    }

    /** Starts checking. */
    public void a() {
        handler.removeCallbacks(check);
        handler.postDelayed(check, periodMs);
    }

    /** Stops checking. */
    public void b() {
        handler.removeCallbacks(check);
    }
}

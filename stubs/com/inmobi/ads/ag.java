/*
 * Stand-in for the InMobi SDK's internal native ad unit (com.inmobi.ads.ag): its size, and whether its
 * impression has been recorded (c()), which c(View) does.
 */
package com.inmobi.ads;

import android.view.View;

class ag {
    static class b {
        private final int width;
        private final int height;

        b(int width, int height) {
            this.width = width;
            this.height = height;
        }

        int j() {
            return width;
        }

        int k() {
            return height;
        }
    }

    private final b size;
    private View impressionView;

    ag(int width, int height) {
        size = new b(width, height);
    }

    b j() {
        return size;
    }

    boolean c() {
        return impressionView != null;
    }

    void c(View view) {
        impressionView = view;
    }
}

/*
 * Stand-in for the InMobi SDK's internal visibility tracker of an activity (com.inmobi.ads.p): the root is
 * the activity's window.
 */
package com.inmobi.ads;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

class p extends bb {
    private final WeakReference<Activity> activity;

    p(bb.a_2 check, Activity activity) {
        super(check);
        this.activity = new WeakReference<Activity>(activity);
    }

    @Override
    View rootView() {
        Activity a = activity.get();
        return a == null ? null : a.getWindow().getDecorView();
    }
}

/*
 * Collects the names of lifecycle callbacks into one set, so a caller can register it, run
 * something and then check which callbacks fired. Registration is on the application, so callbacks
 * of every activity in the process are recorded, not just those of the one passed in.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Records which activity lifecycle callbacks the application received while registered, e.g.
 * whether an ad network's activity started.
 */
public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Holds method names only: repeats collapse to one entry, and neither the activity nor the
     * order is kept. Iterating this synchronized set needs a lock on it.
     */
    public final Set<String> calledCallbacks = Collections.synchronizedSet(new HashSet<String>());

    public static ActivityCallbacks create() {
        return new ActivityCallbacks();
    }

    /**
     * Pair with unregister on the same instance, or the application keeps calling it.
     */
    public static void register(Activity activity, ActivityCallbacks callbacks) {
        activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    public static void unregister(Activity activity, ActivityCallbacks callbacks) {
        activity.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        calledCallbacks.add("onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        calledCallbacks.add("onActivityStarted");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        calledCallbacks.add("onActivityResumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        calledCallbacks.add("onActivityPaused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        calledCallbacks.add("onActivityStopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        calledCallbacks.add("onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        calledCallbacks.add("onActivityDestroyed");
    }
}

/*
 * Tracks ads shown inside activities. For each Activity it keeps, in weak-keyed maps, one q (map
 * b), one bb (map c), one MoatFactory (map d) and a view-to-tracker map of Moat
 * NativeDisplayTrackers (map e). Adding an ad puts its view into the activity's q or bb, creating
 * either on first use with a p that runs check i or, for am ads, check j. Removing an ad drops it
 * and discards the tracker once d() or h() returns false. The object registers itself as lifecycle
 * callbacks when it creates a tracker and unregisters once the maps it checks are empty, so start
 * and stop events reach the activity's q, and destruction releases that activity's q, Moat
 * trackers and factory.
 */
package com.inmobi.ads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.inmobi.commons.core.utilities.Logger;
import com.moat.analytics.mobile.inm.MoatFactory;
import com.moat.analytics.mobile.inm.NativeDisplayTracker;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The annotation marks the class for API level 15; every register and unregister call below is
 * also guarded at run time by SDK_INT >= 15.
 */
@TargetApi(15)
class y implements Application.ActivityLifecycleCallbacks {
    /**
     * Log tag passed to each Logger.a call in this class.
     */
    private static final String a = y.class.getSimpleName();
    /**
     * Callback given to the q of an activity whose first ad is not am, and the fallback used by h;
     * it casts the ad to ag, so any other type throws ClassCastException.
     */
    private static final q.a_2 g = new q.a_2() {
        @Override
        public void a(View eventView, Object ad) {
            ag adUnit = (ag) ad;
            adUnit.c(eventView);
        }
    };

    /**
     * Paired with check j for ads that are am; any other ad is passed on to g.
     */
    private static final q.a_2 h = new q.a_2() {
        @Override
        public void a(View eventView, Object ad) {
            if (!(ad instanceof am)) {
                g.a(eventView, ad);
                return;
            }
            am videoAdUnit = (am) ad;
            videoAdUnit.c(eventView);
        }
    };

    /**
     * Visibility check for ag ads: it returns false for a non-ag object, for an ad whose c() is
     * true, for a null or hidden view, and for a root view without a parent; otherwise it compares
     * the view's on-screen rectangle with ad.j().j() times ad.j().k().
     */
    private static final bb.a_2 i =
      new bb.a_2() {
          // One rectangle reused across calls on this instance; getGlobalVisibleRect overwrites it
          // each time, so nothing is allocated per check.
          private final Rect a = new Rect();
          @Override
          public boolean a(@Nullable View rootView, @Nullable View view,
            int minPercentageViewed, @NonNull Object adObj) {
              if (!(adObj instanceof ag)) {
                  return false;
              }
              ag ad = (ag) adObj;
              if (ad.c() || view == null || rootView == null ||
                !view.isShown() || rootView.getParent() == null) {
                  return false;
              }

              // getGlobalVisibleRect returns false when no part of the view is on screen, leaving
              // nothing to measure.
              if (!view.getGlobalVisibleRect(a)) {
                  return false;
              }

              // The products are taken as long so that large pixel dimensions cannot overflow int.
              long visibleViewArea = (long) a.height() * a.width();
              long totalAdArea = (long) ad.j().j() * ad.j().k();

              // With a zero ad area, 100 * visible >= percent * 0 would always pass, so a zero or
              // negative size is reported as not visible.
              if (totalAdArea <= 0) {
                  return false;
              }

              // Cross-multiplied percentage test that avoids division. Example: with
              // minPercentageViewed 67, a 300x250 ad has an area of 75000 and passes at 50250
              // visible pixels, since 100 * 50250 = 5025000 >= 67 * 75000 = 5025000.
              return (100 * visibleViewArea >= minPercentageViewed * totalAdArea);
          }
    };

    /**
     * Video variant: non-am objects go to i; for am ads the view must also have a media player
     * whose b() equals 3 before the same area test runs.
     */
    private static final bb.a_2 j =
      new bb.a_2() {
          // This check keeps its own rectangle, separate from the one in i.
          private final Rect a = new Rect();
          @Override
          public boolean a(@Nullable View rootView, @Nullable View view,
            int minPercentageViewed, @NonNull Object adObj) {

              if (!(adObj instanceof am)) {
                  return i.a(rootView, view, minPercentageViewed, adObj);
              }
              am ad = (am) adObj;

              // A null view casts without error; a non-null view of any other class throws
              // ClassCastException here, before the checks below.
              NativeStrandVideoView videoView = (NativeStrandVideoView) view;
              // videoView is tested for null first, so isShown and getMediaPlayer are never called
              // on null.
              if (videoView == null || !videoView.isShown() ||
                ad.c() || 3 != videoView.getMediaPlayer().b() ||
                rootView == null || rootView.getParent() == null) {
                  return false;
              }

              if (!videoView.getGlobalVisibleRect(a)) {
                  return false;
              }

              long visibleViewArea = (long) a.height() * a.width();
              long totalAdArea = (long) ad.j().j() * ad.j().k();

              if (totalAdArea <= 0) {
                  return false;
              }

              return (100 * visibleViewArea >= minPercentageViewed * totalAdArea);
          }
    };
    /**
     * Per-activity q instances; the weak keys let an activity be collected without an explicit
     * removal.
     */
    private final Map<Context, q> b;
    /**
     * Per-activity bb instances, created by c(Activity, ag).
     */
    private final Map<Context, bb> c;
    /**
     * Per-activity MoatFactory, created lazily by a(Activity).
     */
    private final Map<Context, MoatFactory> d;
    /**
     * Per activity, a map from ad view to its Moat tracker; a put for the same view replaces the
     * old tracker.
     */
    private final Map<Context, Map<View, NativeDisplayTracker>> e;
    /**
     * Links each tracked view to its am ad; the bb callback built in c(Activity, ag) reads it to
     * reach the video ad.
     */
    private final Map<View, am> k;
    /**
     * True while this object is registered as lifecycle callbacks; it prevents a second
     * registration or a second unregistration.
     */
    private boolean f;

    y() {
        b = new WeakHashMap<>();
        c = new WeakHashMap<>();
        d = new WeakHashMap<>();
        e = new WeakHashMap<>();
        k = new WeakHashMap<>();
    }

    /**
     * A way to track impression event for the given ad. The implementation is backed by
     * an impression tracker and automatically takes care of whether to fire an impression or
     * not.
     * Note:  Client must always call {@link #a(Activity, ag)}
     * to free up the resources.
     *
     * @param activity is the context from which View was created (UI context)
     */
    void a(@NonNull Activity activity, @NonNull View view, @NonNull ag adUnit, boolean includeMoatTracking, @Nullable String moatAdId, @NonNull Map<String, String> moatParams, @NonNull c.h options) {
        // Gets or creates the activity's q, then adds the view, passing whether the ad is am.
        a(activity, adUnit, options).a(view, (adUnit instanceof am), adUnit, options);
        // Moat tracking starts only when options.g() is true, the caller asks for it and an id is
        // given; a() then replaces any tracker already held for this view.
        if (options.g() && includeMoatTracking && null != moatAdId) {
            boolean trackResult = a(activity,view,moatAdId).track(moatParams);
            Logger.a(
                    Logger.InternalLogLevel.INTERNAL,
                    a,
                    "Moat tracker init result - "+trackResult+" for Unique Id : "+moatParams.get("zMoatIID"));
        }
    }

    /**
     * Disables impression tracking and the Moat tracker for the listed ad.
     */
    void a(@NonNull Activity activity, @NonNull ag ad) {
        View removedView = null;
        q impressionTracker = b.get(activity);
        if (impressionTracker != null) {
            // The view returned by q.a(ad) becomes the key used to find and stop this ad's Moat
            // tracker; when it is null, no Moat tracker is stopped.
            removedView = impressionTracker.a(ad);
            // Once d() is false, b(Activity) drops the q, calls e() on it and may unregister the
            // callbacks.
            if (!impressionTracker.d()) {
                Logger.a(
                        Logger.InternalLogLevel.INTERNAL,
                        a, "Impression tracker is free, removing it");
                b(activity);
            }
        }
        //remove moat trackers that were attached to this view
        if(null != removedView){
            Map<View,NativeDisplayTracker> moatTrackers = e.get(activity);
            if(null != moatTrackers){
                NativeDisplayTracker removed = moatTrackers.remove(removedView);
                if(null != removed){
                    removed.stopTracking();
                    Logger.a(
                            Logger.InternalLogLevel.INTERNAL,
                            a,
                            "Stopped tracking for Moat trackers on view destroyed.");
                }
            }
        }
    }

    /**
     * Create a new moat tracker and attach it to the given view, replacing any existing one.
     */
    private NativeDisplayTracker a(@NonNull Activity activity,@NonNull View adView, @Nullable String zMoatIID){
        NativeDisplayTracker current;
        Map<View,NativeDisplayTracker> moatTrackers;
        // A tracker is created on every call; put replaces any entry for the same view, which is stopped.
        current = a(activity).createNativeDisplayTracker(adView,zMoatIID);
        if (e.containsKey(activity)) {
            moatTrackers = e.get(activity);
            NativeDisplayTracker previous = moatTrackers.put(adView,current);
            if (null != previous) {
                previous.stopTracking();
            }
        } else {
            // The first tracker for an activity gets a fresh weak-keyed view map.
            moatTrackers = new WeakHashMap<>();
            moatTrackers.put(adView,current);
            e.put(activity,moatTrackers);
        }
        return current;
    }

    /**
     * Retrieve existing moat factory or create new one.
     */
    @NonNull
    protected MoatFactory a(@NonNull Activity activity) {
        // One factory per activity, so every tracker created later in that activity comes from the
        // same factory.
        MoatFactory relevant = d.get(activity);
        if(null == relevant){
            MoatFactory created = MoatFactory.create(activity);
            d.put(activity,created);
            relevant = created;
        }
        return relevant;
    }

    /**
     * Starts visibility tracking for the ad with a visibility threshold of 67 percent.
     */
    void a(@NonNull Activity activity, @NonNull View view, @NonNull ag ad) {
        bb visibilityTracker = c(activity, ad);
        if (ad instanceof am) {
            // Recording am ads in k lets the bb callback find the video ad when this view's
            // visibility changes.
            k.put(view, (am) ad);
        }
        visibilityTracker.a(view, ad, 67);
    }

    /**
     * Disable any visibility tracking for listed ad.
     */
    void b(@NonNull Activity activity, @NonNull ag ad) {
        bb visibilityTracker = c.get(activity);

        if (visibilityTracker != null) {
            // k.values().remove(ad) removes one entry whose value equals ad, cutting the view's
            // link to the video ad.
            visibilityTracker.a(ad);
            k.values().remove(ad);
            // When h() turns false, c(Activity) drops the bb, calls e() on it and may unregister
            // the callbacks.
            if (!visibilityTracker.h()) {
                Logger.a(Logger.InternalLogLevel.INTERNAL,
                        a, "Impression tracker is free, removing it");
                c(activity);
            }
        }
    }

    @TargetApi(15)
    private q a(
            @NonNull Activity activity, @NonNull ag ad, @NonNull c.h options) {
        // Only the activity's first ad picks the checks: an am first ad yields a q built with j
        // and h, any other with i and g, and later ads reuse that q whatever their type.
        q impressionTracker = b.get(activity);
        if (impressionTracker == null) {
            if (ad instanceof am) {
                impressionTracker = new q(options, new p(j, activity), h);
            } else {
                impressionTracker = new q(options, new p(i, activity), g);
            }
            b.put(activity, impressionTracker);
            // Registration happens once across all activities, guarded by f.
            if (Build.VERSION.SDK_INT >= 15 && !f) {
                activity.getApplication().registerActivityLifecycleCallbacks(this);
                f = true;
            }
        }
        return impressionTracker;
    }

    @TargetApi(15)
    private void b(@NonNull Activity activity) {
        // Removes the activity's q and calls e() on it.
        q impressionTracker = b.remove(activity);
        if (impressionTracker != null) {
            impressionTracker.e();
        }
        // Unregisters as soon as no activity holds a q; map c is not checked here, unlike in
        // c(Activity).
        if (Build.VERSION.SDK_INT >= 15 && b.isEmpty() && f) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            f = false;
        }
    }

    @TargetApi(15)
    private bb c(@NonNull Activity activity, @NonNull final ag ad) {
        bb visibilityTracker = c.get(activity);
        if (visibilityTracker == null) {
            // This bb is built on check i whatever the ad's type.
            visibilityTracker = new p(i, activity);

            // The callback looks up the video ad registered for each view; views without one
            // are skipped.
            visibilityTracker.a(new bb.c() {
                @Override
                public void a(List<View> visibleViews, List<View> invisibleViews) {
                    for (View view : visibleViews) {
                        // the video view is looked up by a fixed id
                        NativeStrandVideoView videoView = (NativeStrandVideoView) view.findViewById(Integer.MAX_VALUE);
                        // Finds the am that a(Activity, View, ag) recorded for this view.
                        am videoAd = k.get(view);

                        if (videoView != null && videoAd != null) {
                            // Visible views pass true and invisible views pass false to the video
                            // ad's v().a.
                            videoAd.v().a(videoView, true);
                        }
                    }

                    for (View view : invisibleViews) {
                        NativeStrandVideoView videoView = (NativeStrandVideoView) view.findViewById(Integer.MAX_VALUE);
                        am videoAd = k.get(view);

                        if (videoView != null && videoAd != null) {
                            videoAd.v().a(videoView, false);
                        }
                    }
                }
            });
            c.put(activity, visibilityTracker);

            if (Build.VERSION.SDK_INT >= 15 && !f) {
                activity.getApplication().registerActivityLifecycleCallbacks(this);
                f = true;
            }
        }
        return visibilityTracker;
    }

    @TargetApi(15)
    private void c(@NonNull Activity activity) {
        // Removes the activity's bb and calls e() on it.
        bb visibilityTracker = c.remove(activity);
        if (visibilityTracker != null) {
            visibilityTracker.e();
        }
        // Callbacks are unregistered only once neither c nor b holds trackers.
        if (Build.VERSION.SDK_INT >= 15 && c.isEmpty() && b.isEmpty() && f) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            f = false;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // On start, the activity's q gets b(); activities without a q are ignored.
        q impressionTracker = b.get(activity);
        if (impressionTracker != null) {
            impressionTracker.b();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // On stop, the activity's q gets a().
        q impressionTracker = b.get(activity);
        if (impressionTracker != null) {
            impressionTracker.a();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Releases the q through b(Activity), stops every Moat tracker of the activity and forgets
        // its factory; the activity's bb in c is removed only through b(Activity, ag).
        Logger.a(
                Logger.InternalLogLevel.INTERNAL,
                a, "Activity destroyed, removing impression tracker");
        b(activity);

        //clean up moat resources
        Map<View,NativeDisplayTracker> removed = e.remove(activity);
        if(null != removed){
            for(NativeDisplayTracker tracker : removed.values()){
                if(null != tracker){
                    tracker.stopTracking();
                }
            }
            Logger.a(
                    Logger.InternalLogLevel.INTERNAL,
                    a,
                    "Stopped tracking for Moat trackers on activity destroyed.");
        }
        d.remove(activity);
    }
}

/*
 * Stand-in for the Unity Ads SDK (static). It reports to the listener given to initialize, on the main
 * thread: initialize without a game id reports INVALID_ARGUMENT; load makes a placement ready
 * (onUnityAdsReady), or reports NOT_INITIALIZED before a good initialize or INVALID_ARGUMENT without a
 * placement; show of a ready placement opens the plain full-screen placeholder over the activity
 * (onUnityAdsStart, and onUnityAdsFinish with SKIPPED when closed: the placeholder plays nothing to
 * completion) and reports SHOW_ERROR for a placement that is not ready.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import adplaceholder.Placeholder;

public final class UnityAds {

    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INVALID_ARGUMENT,
        SHOW_ERROR
    }

    private static volatile IUnityAdsListener listener;
    private static volatile boolean initialized;
    private static final Set<String> ready = Collections.synchronizedSet(new HashSet<String>());

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener, boolean testMode) {
        listener = adsListener;
        initialized = activity != null && !TextUtils.isEmpty(gameId);
        if (!initialized) {
            error(UnityAdsError.INVALID_ARGUMENT, "no activity or game id");
        }
    }

    public static void load(final String placementId) {
        if (!initialized) {
            error(UnityAdsError.NOT_INITIALIZED, "not initialized");
        } else if (TextUtils.isEmpty(placementId)) {
            error(UnityAdsError.INVALID_ARGUMENT, "no placement");
        } else {
            Placeholder.post(new Runnable() {
                public void run() {
                    ready.add(placementId);
                    if (listener != null) {
                        listener.onUnityAdsReady(placementId);
                    }
                }
            });
        }
    }

    public static boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    public static void show(final Activity activity, final String placementId) {
        if (activity == null || !ready.remove(placementId)) {
            error(UnityAdsError.SHOW_ERROR, "placement not ready: " + placementId);
            return;
        }
        final IUnityAdsListener l = listener;
        Placeholder.show(activity, "Unity Ads\n" + placementId, 0xFF212121, null, new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (l != null) {
                    l.onUnityAdsFinish(placementId, FinishState.SKIPPED);
                }
            }
        }, new Runnable() {
            public void run() {
                if (l != null) {
                    l.onUnityAdsStart(placementId);
                }
            }
        });
    }

    private static void error(final UnityAdsError error, final String message) {
        final IUnityAdsListener l = listener;
        Placeholder.post(new Runnable() {
            public void run() {
                if (l != null) {
                    l.onUnityAdsError(error, message);
                }
            }
        });
    }
}

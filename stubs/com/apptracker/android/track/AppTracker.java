/*
 * Stand-in for the Leadbolt (AppTracker) SDK (static). A session starts with an app key; the module
 * listener hears on the main thread. loadModuleToCache caches a placement (onModuleCached), or fails
 * (onModuleFailed, cached true) with no session, an empty app key or placement; loadModule shows the
 * placement as the plain full-screen placeholder over the activity it was given (onModuleLoaded when
 * shown, onModuleClicked on a tap, onModuleClosed when closed), or fails the same way.
 */
package com.apptracker.android.track;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.apptracker.android.listener.AppModuleListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import adplaceholder.Placeholder;

public final class AppTracker {

    private static volatile boolean session;
    private static volatile AppModuleListener listener;
    private static final Set<String> cached = Collections.synchronizedSet(new HashSet<String>());

    private AppTracker() {
    }

    public static void setModuleListener(AppModuleListener moduleListener) {
        listener = moduleListener;
    }

    public static void startSession(Context context, String appKey) {
        session = context != null && !TextUtils.isEmpty(appKey);
    }

    public static void loadModuleToCache(Context context, final String placement) {
        final boolean fill = session && context != null && !TextUtils.isEmpty(placement);
        Placeholder.post(new Runnable() {
            public void run() {
                if (fill) {
                    cached.add(placement);
                }
                AppModuleListener l = listener;
                if (l == null) {
                    return;
                }
                if (fill) {
                    l.onModuleCached(placement);
                } else {
                    l.onModuleFailed(placement, "no session or placement", true);
                }
            }
        });
    }

    public static boolean isAdReady(String placement) {
        return cached.contains(placement);
    }

    public static void loadModule(final Context context, final String placement) {
        Placeholder.post(new Runnable() {
            public void run() {
                final AppModuleListener l = listener;
                if (!session || !(context instanceof Activity) || TextUtils.isEmpty(placement)) {
                    if (l != null) {
                        l.onModuleFailed(placement, "no session, activity or placement", false);
                    }
                    return;
                }
                cached.remove(placement);
                Placeholder.show((Activity) context, "Leadbolt\n" + placement, 0xFF6A1B9A, new View.OnClickListener() {
                    public void onClick(View v) {
                        if (l != null) {
                            l.onModuleClicked(placement);
                        }
                    }
                }, new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (l != null) {
                            l.onModuleClosed(placement);
                        }
                    }
                }, null);
                if (l != null) {
                    l.onModuleLoaded(placement);
                }
            }
        });
    }
}

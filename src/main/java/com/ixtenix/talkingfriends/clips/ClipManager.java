package com.ixtenix.talkingfriends.clips;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rewarded video clips for the game: the clip networks are the grid's VAST list (or the debug
 * preference vastProvidersManualList); a load tries them in order until one has a clip, and tells
 * the app (clipLoaded) how many points a clip gives; a watched clip gives them (gotClipPoints).
 */
public class ClipManager implements S2SVideoManager.Callback {
    private static final long MAX_WAIT_PER_PROVIDER_MILLIS = 10000;

    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private boolean checkForZeroPoints = true;
    private int defaultClipPoints;
    private S2SVideoManager videoManager;
    private volatile ClipProvider ready;
    private volatile boolean shown;

    public void shouldCheckForZeroPoints(boolean checkForZeroPoints) {
        this.checkForZeroPoints = checkForZeroPoints;
    }

    public void setDefaultClipPoints(int points) {
        defaultClipPoints = points;
    }

    private static AdInterfaces.UnityAdManagerCallback callback() {
        return (AdInterfaces.UnityAdManagerCallback) AdManager.getAdManagerCallback();
    }

    public void setup() {
        videoManager = new S2SVideoManager(this);
    }

    /**
     * Loads a clip on a thread of its own unless one is ready, then tells the app what a clip gives
     * now (nothing when none loaded, which is told only while zero points are not checked for).
     */
    public void loadClip() {
        if (videoManager == null) {
            return;
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                if (ready == null) {
                    List<String> providers = videoManager.getAdProvidersList();
                    for (int i = 0; providers != null && i < providers.size() && ready == null; i++) {
                        String[] name = AdManager.parseS2SName(providers.get(i));
                        if (name != null && name.length >= 4 && "s2s".equals(name[0])) {
                            S2SClips clip = new S2SClips(ClipManager.this, name[1], name[2], name[3]);
                            if (clip.load(MAX_WAIT_PER_PROVIDER_MILLIS)) {
                                ready = clip;
                            }
                        }
                    }
                }
                if (ready != null || !checkForZeroPoints) {
                    callback().clipLoaded();
                }
            }
        });
    }

    /** Shows the ready clip (off the main thread); false when there is none. */
    public boolean showClip() {
        ClipProvider clip = ready;
        ready = null;
        if (clip == null || !clip.show()) {
            return false;
        }
        shown = true;
        return true;
    }

    /** The clip's screen has gone; a watched one gives its points. */
    void clipClosed(ClipProvider clip, boolean watched) {
        if (watched) {
            callback().gotClipPoints(clip, defaultClipPoints);
        }
    }

    public void onPause() {
        // a load in progress ends on its own thread
    }

    /** Back from a shown clip, the next one loads. */
    public void onResume() {
        if (shown) {
            shown = false;
            loadClip();
        }
    }

    public int getClipAmount() {
        return ready != null ? defaultClipPoints : 0;
    }

    /** A clip gives the game's currency only. */
    public boolean canClipOnlyGiveGC() {
        return true;
    }

    @Override
    public Context getContext() {
        return AdManager.getAdManagerCallback().getActivity();
    }

    @Override
    public int getAdWidth() {
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getAdHeight() {
        return getContext().getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public int getMaxDuration() {
        return 30;
    }

    @Override
    public boolean isInDebugMode() {
        return AdManager.getAdManagerCallback().isInDebugMode();
    }

    @Override
    public SharedPreferences getPreferences() {
        return AdManager.getAdManagerCallback().getPreferences();
    }
}

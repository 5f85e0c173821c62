/*
 * Connects the Unity game to native ad features: banners, interstitials, postitials, premium
 * floaters, video clips and offers. The constructor prepares app ids, the shared callback, session
 * and clip managers and the AdManager, then listens for five lifecycle event ids. Unity's
 * setAdsEnabled runs setupAll on the UI thread. It sets up clips and offers, then interstitials
 * and postitials when enabled, replays queued lifecycle events and reports the banner height.
 * Flags such as adSetupDone, clipsAndOffersSetupDone, adsEnabled, adsRunning and adsShown gate
 * each step, so lifecycle events arriving early do not touch parts not yet set up. Results go back
 * to Unity through UnityHelper.unitySendMessage.
 */
package com.ixtenix.unity.ads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.o7interstitial.O7InterstitialManager;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.repackaged.com.google.gson.JsonObject;
import com.ixtenix.talkingfriends.W3iSessionManager;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.postitial.O7Postitial;
import com.ixtenix.talkingfriends.ad.premium.Premium;
import com.ixtenix.talkingfriends.clips.ClipManager;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.AdsDebugUiUtils;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.unity.EventPair;
import com.ixtenix.unity.R;
import com.ixtenix.unity.SoftViewHandler;
import com.ixtenix.unity.UnityCallback;
import com.ixtenix.unity.UnityHelper;

import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

public abstract class UnityAdManager implements
        AdInterfaces.AdLabelListener,
        AdInterfaces.FloaterListener,
        Premium.AdLoadedListener,
        EventListener {
    private static final String TAG = UnityAdManager.class.getSimpleName();

    protected UnityHelper activity;
    protected final W3iSessionManager w3iSessionManager;
    protected final ClipManager clipManager;

    protected boolean appIdsSetup;
    /**
     * Volatile because it is read from threads other than the UI thread that sets it.
     */
    private volatile boolean clipsAndOffersSetupDone;
    private boolean adSetupDone;
    /**
     * Whether the banner is currently shown; showAds and hideAds act only when this changes.
     */
    private boolean adsShown;
    /**
     * True between adManager.onResume and the next adManager.onPause, which keeps the pause/resume
     * calls paired.
     */
    private boolean adsRunning;
    /**
     * Last banner visibility Unity asked for; showAds shows nothing unless it is true.
     */
    private boolean unityExpectsAdsVisible;
    private UnityAdManagerCallback adManagerCallback;
    public AdManager adManager;
    protected Interstitial interstitial;
    private boolean adsEnabled;
    private boolean activityPaused;
    private EventTracker eventTracker;
    /**
     * Resume (0) and start (-3) events that arrive before clips and offers are set up wait here,
     * in arrival order, until setupAll replays them.
     */
    private LinkedHashSet<EventPair> preSetupEvents = new LinkedHashSet<EventPair>();

    //Premium ad
    protected Premium premium;
    private boolean canShowPremium;
    /**
     * Reentrant, so setReadyToShowFloaterAd can hold it while showPremium and hidePremium lock it
     * again.
     */
    private ReentrantLock premiumAdLock = new ReentrantLock();

    private SoftNewsManager softNewsManager;
    private int nPostitialRetrieved;
    /**
     * Static, so all instances share one value; PrepareO7InterstitialAd clears it and
     * setO7InterstitialAdReady sets it.
     */
    private static String lastO7InterstitialReadyAppId = null;

    /**
     * Order matters: the callback must exist before W3iSessionManager gets it, and setupAdManager
     * passes it on to the AdManager.
     */
    public UnityAdManager(UnityHelper activity) {
		this.activity = activity;
        setupAppIds();
        setupAdManagerCallback();
        w3iSessionManager = new W3iSessionManager(adManagerCallback);
        clipManager = new ClipManager();
        // Clips are not checked for zero points, and each clip counts as 1 point by default.
        clipManager.shouldCheckForZeroPoints(false);
        clipManager.setDefaultClipPoints(1);

        setupAdManager();

        // resume, pause, destroy, start and stop events
        EventBus.getInstance().addListener(0, this);
        // The ids match the onEvent cases: 0 resume, -2 pause, -6 destroy, -3 start, -4 stop.
        EventBus.getInstance().addListener(-2, this);
        EventBus.getInstance().addListener(-6, this);
        EventBus.getInstance().addListener(-3, this);
        EventBus.getInstance().addListener(-4, this);
    }

    /**
     * Called once from the constructor, while adManagerCallback and adManager are still null.
     */
    public abstract void onAppIdsSetup();

    public void resumeAds() {
        // Does nothing while paused, disabled or already running. Otherwise it reports debug mode
        // to Unity, resumes the AdManager and shows the banner if Unity wants it.
        if (!activityPaused && adsEnabled && !adsRunning) {
            UnityHelper.unitySendMessage("_AdsDebugMode", Boolean.toString(getAdManagerCallback().isInDebugMode()));
            adManager.onResume();
            adsRunning = true;
            showAds();
        }
    }

    public void pauseAds() {
        if (adManager == null) {
            // Without an AdManager this only asserts that the activity is paused; junit's Assert
            // throws AssertionFailedError if it is not.
            Assert.assertTrue("App has not been paused!",
                    activityPaused);
        } else {
            // Repeated pauses are no-ops because adsRunning is already false.
            if (adsRunning) {
                adManager.onPause();
                adsRunning = false;
                hideAds();
            }
        }
    }

	protected void showAds() {
        // The adLayout view may be missing; the AdManager is still told to show ads and to load a
        // fresh one.
        if (unityExpectsAdsVisible && adsEnabled && !adsShown) {
			View view = activity.findViewById(R.id.adLayout);
			if (view != null) {
			    view.setVisibility(View.VISIBLE);
			}
			adManager.showAds();
			adManager.forceLoadNewAd();
			adsShown = true;
		}
	}

	protected void hideAds() {
		// INVISIBLE keeps the banner's layout space, so the game view does not shift.
		hideAds(View.INVISIBLE);
	}

    private void hideAds(int visibility) {
		if (adsShown) {
			View view = activity.findViewById(R.id.adLayout);
			if (view != null) {
			    view.setVisibility(visibility);
			}
			adManager.hideAds();
			adsShown = false;
		}
	}

    private void setupAppIds() {
        if (!appIdsSetup) {
            onAppIdsSetup();
            appIdsSetup = true;
            // Premium is created under the lock that guards every later show and hide.
            premiumAdLock.lock();
            premium = new Premium(softNewsManager);
            premium.setFloaterListener(this);
            premiumAdLock.unlock();
        }
    }

    private void postitialOnResume() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setupAds calls this after adSetupDone is set. onResume skipped the postitial
                // while setup was pending, so it resumes it here if the activity is already
                // resumed.
                if (nResumed != 0) {
                    O7Postitial.onResume(activity);
                }
            }
        });
    }

    /**
     * Counts resume events minus pause events on the UI thread. Postitial resume and pause fire
     * only on 0→1 and 1→0; for example resume, resume, pause leaves 1 and sends no pause.
     */
    private int nResumed;

    private void onResume() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Post-increment compares the old value, so only the first resume matches.
                if (nResumed++ == 0 && adSetupDone) {
                    O7Postitial.onResume(activity);
                }
            }
        });
    }

    private void onPause() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pre-decrement compares the new value, so only the pause that reaches 0 matches.
                if (--nResumed == 0 && adSetupDone) {
                    O7Postitial.onPause(activity);
                }
            }
        });
    }

    public void setupAds() {
        // Runs once. The callback and AdManager are ensured first because the interstitial and
        // postitial both take the callback.
        if (!adSetupDone) {
            setupAdManagerCallback();
            setupAdManager();
            interstitial = new Interstitial(adManagerCallback);
            O7Postitial.setupCallback(adManagerCallback);
            O7Postitial.init(activity.getApplication());
            O7Postitial.setup(activity);
            adSetupDone = true;
            postitialOnResume();
        }
    }

    private void setupAdManager() {
        // The AdManager is created only once. Callback, tracker, label listener and grid string
        // are reapplied on every call, so later changes reach the existing instance.
        if (adManager == null) {
            adManager = new AdManager(adManagerCallback, R.id.activead, R.id.inactivead);
        }
        adManager.setUnityAdManagerCallback(adManagerCallback);
        adManager.setEventTracker(eventTracker);
        adManager.registerAdLabelListener(this);
        adManager.setMarketSpecificGridString(activity.getSettings().getMarketSpecificGridString());
    }

    private void setupOffersAndVideoClips() {
        if (!clipsAndOffersSetupDone) {
            setupAdManagerCallback();
            setupAdManager();
            clipManager.setup();
            clipsAndOffersSetupDone = true;
        }
    }

    /**
     * The replay comes after setupAds, so a replayed resume reaches resumeAds and the
     * interstitial, both gated on adSetupDone. With setupInter false, replayed events skip every
     * ad step.
     */
    private void setupAll(boolean setupInter) {
        setupOffersAndVideoClips();

        if (setupInter) {
            setupAds();
        }

        // replay events that arrived before setup
        for (EventPair pair : preSetupEvents) {
            // clipsAndOffersSetupDone is already true here, so onEvent no longer adds to the set
            // being iterated.
            onEvent(pair.eventId, pair.data);
        }
        preSetupEvents.clear();

        // report the banner height to Unity
        if (setupInter) {
            onBannerAdExpanded();
        }
    }

    private void setupAdManagerCallback() {
		if (adManagerCallback == null) {
            adManagerCallback = new UnityAdManagerCallback(activity, this);
        }
    }

    @UnityCallback
    public void startLoadingVideoClip() {
        clipManager.loadClip();
    }

    @UnityCallback
    public void startShowingVideoClip() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            public void run() {
                // If paused, nothing is shown and Unity gets no reply. showClip runs on its own
                // thread, and a false result tells Unity the dialog was cancelled.
                if (!activityPaused) {
                    new Thread() {
                        @Override
                        public void run() {
                            if (!clipManager.showClip()) {
                                UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
                            }
                        }
                    }.start();
                }
            }
        });
    }

    /** Opens the offer list over the game; a tapped offer starts, and its points reach the game. */
    @UnityCallback
    public void showOffers() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            public void run() {
                activity.getOffersViewHelper().show();
            }
        });
    }

    public Interstitial getInterstitial() {
        return interstitial;
    }

    protected void setupAdProviders() {
        // Providers are rebuilt while the AdManager is paused. resumeAds restarts it only if the
        // activity is not paused and ads are enabled.
        Util.ensureUiThread();

        pauseAds();
        adManager.setupAdProviders();
        resumeAds();
    }

    @UnityCallback
	public void fetchInterstitial() {
		// interstitial stays null until setupAds has run.
		if (adsEnabled && interstitial != null) {
			interstitial.fetchAd();
		}
	}

    public W3iSessionManager getW3iSessionManager() {
        return w3iSessionManager;
    }

    public AdManager getAdManager() {
		return adManager;
	}

    public int getClipAmount() {
        return clipManager.getClipAmount();
    }

    public boolean canClipOnlyGiveGC() {
        return clipManager.canClipOnlyGiveGC();
    }

    @UnityCallback
    public void setAdsEnabled(final boolean enable) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
			public void run() {
                // The flag is set before setupAll so resumeAds inside setupAdProviders sees it.
                // Disabling still runs the clip, offer and replay steps.
                adsEnabled = enable;
				setupAll(enable);
                if (enable) {
                    setupAdProviders();
                }
            }
		});
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    @UnityCallback
    public void setBannerAdVisible(final boolean visible) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
			public void run() {
                // While ads are disabled the request is dropped and unityExpectsAdsVisible stays
                // unchanged.
                if (adsEnabled) {
                    unityExpectsAdsVisible = visible;
                    if (visible) {
                        showAds();
                    } else {
                        hideAds();
                    }
                }
			}
		});
    }

    private void onBannerAdExpanded() {
        int height = adManager.getAdHeightPX();
        UnityHelper.unitySendMessage("_SetBannerAdHeight", height + "");
    }

    public void adLabelHeightChanged(int height) {
        // Unity gets label plus banner height; a 30 px label over a 50 px banner sends "80".
        height += adManager.getAdHeightPX();
        UnityHelper.unitySendMessage("_SetBannerAdHeight", height + "");
    }

    public GridManager.AdProvidersCallback getAdProviderCallback() {
        return new GridManager.AdProvidersCallback() {
            public void setupAdProviders(final String appId, final boolean resubmitScores) {
                // Offers.init runs on the calling thread; provider setup is posted to the UI
                // thread and skipped if ads are disabled by then.
                Offers.init(activity);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (adsEnabled) {
                            UnityAdManager.this.setupAdProviders();
                        }
                    }
                });
            }
        };
    }

    @UnityCallback
    public void startShowingInterstitialAd() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
			public void run() {
                // Every failing path sends "_NativeDialogCancelled". When ads are disabled, the
                // short-circuit skips getInterstitial().
                if (activity == null || !activityPaused) {
                    if (!adsEnabled || !getInterstitial().showAd()) {
                        UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
                    }
                } else {
                    UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
                }
			}
		});
    }

    public void onEvent(int event, Object data) {
        switch (event) {
            case -2: // pause
                // Each block below touches only the parts whose setup flag is set.
                activityPaused = true;

                if (adSetupDone) {
                    pauseAds();
                    getInterstitial().onPause(activity);
                    getInterstitial().hideAd();
                    hidePremium();
                }

                if (clipsAndOffersSetupDone) {
                    w3iSessionManager.onPause();
                    clipManager.onPause();
                }

                onPause();
                break;
            case 0: // resume
                activityPaused = false;

                if (clipsAndOffersSetupDone) {
                    if (adSetupDone) {
                        resumeAds();
                        getInterstitial().onResume(activity);
                    }
                    w3iSessionManager.onResume();
                    clipManager.onResume();
                    Offers.onResume();
                    onResume();
                } else {
                    // Queued for setupAll to replay once clips and offers are ready.
                    preSetupEvents.add(new EventPair(event, data));
                }

                // Debug buttons are offered on every resume, queued or not.
                showDebugBtns();
                break;
            // Destroy and stop are never queued; before setup they are dropped.
            case -6: // destroy
            	if (adSetupDone) {
            	    getInterstitial().onDestroy(activity);
            	}
                break;
            case -3: // start
                if (clipsAndOffersSetupDone) {
                    if (adSetupDone) {
                        getInterstitial().onStart(activity);
                    }
                } else {
                    preSetupEvents.add(new EventPair(event, data));
                }
                break;
            case -4: // stop
                if (adSetupDone) {
                    getInterstitial().onStop(activity);
                }
                break;
            }
    }

    public void adLoaded() {
        // Called when a premium ad loads; it is shown only if Unity has signalled readiness.
        if (canShowPremium) {
            showPremium("o7_ad_pos_idle_anims");
        }
    }

    private void loadPremium() {
        if (adsEnabled && premium != null) {
            premium.loadAd(this);
        }
    }

    public boolean showPremium(String placementId) {
        return showPremium(placementId, null);
    }

    private boolean showPremium(String placementId, Premium.Listener localAdListener) {
        // The lock is held across showAd, so a concurrent hide cannot interleave. The result is
        // false when disabled or when no Premium exists.
        premiumAdLock.lock();
        try {
            if (!adsEnabled) {
                return false;
            }

            if (premium == null) {
                return false;
            }

            return premium.showAd(placementId, localAdListener);
        } finally {
            premiumAdLock.unlock();
        }
    }

    private void hidePremium() {
        premiumAdLock.lock();
        try {
            if (!adsEnabled) {
                return;
            }

            if (premium == null) {
                return;
            }

            premium.hideAd();
        } finally {
            premiumAdLock.unlock();
        }
    }

    //Floater
    public void floaterShown() {
    }

    public void floaterHidden() {
    }

    @UnityCallback
    public void setReadyToShowFloaterAd(final boolean ready) {
        // Runs off the calling thread and holds the lock, so the flag change and the load/show or
        // hide act as one step against other premium calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                premiumAdLock.lock();
                try {
                    if (!ready) {
                        canShowPremium = false;
                        hidePremium();
                    } else {
                        canShowPremium = true;
                        loadPremium();
                        showPremium("o7_ad_pos_idle_anims");
                    }
                } finally {
                    premiumAdLock.unlock();
                }
            }
        }).start();
    }

    @UnityCallback
    public void setAdTrackingDisabled(boolean disabled) {
        // The setting is static, but it is applied only once an AdManager exists.
        if (adManager != null) {
            AdManager.setAdTrackingDisabled(disabled);
        }
    }

    public UnityAdManagerCallback getAdManagerCallback() {
        return adManagerCallback;
    }

    public void setupClips() {
        // Re-runs clip setup only after the first setup in setupOffersAndVideoClips.
        if (clipsAndOffersSetupDone) {
            clipManager.setup();
        }
    }

    public void setEventTracker(EventTracker eventTracker) {
        // Stored so later setupAdManager calls apply it too.
        this.eventTracker = eventTracker;
        if (adManager != null) {
            adManager.setEventTracker(eventTracker);
        }
    }

    public void setNewsManager(SoftNewsManager softNewsManager) {
        this.softNewsManager = softNewsManager;
        O7InterstitialManager.setNewsManager(softNewsManager);
    }

    public void resetPostitialRetrieved() {
        nPostitialRetrieved = 0;
    }

    public void incPostitialRetrieved() {
        ++nPostitialRetrieved;
    }

    @UnityCallback
    public boolean isPostitialReady() {
        // Ready as soon as the counter is above zero, until resetPostitialRetrieved sets it back
        // to 0.
        return nPostitialRetrieved > 0;
    }

    @UnityCallback
    public boolean quitWithPostitial() {
        boolean quit = false;
        // True when the callback handled the quit. Otherwise, in beAndroidCompliant mode, the home
        // screen is posted and true is returned before it opens; else false.
        if (adManagerCallback.quitWithCustomAd()) {
            quit = true;
        } else {
            if (O7Postitial.beAndroidCompliant) {
                quit = true;
                UnityHelper.runOnUiThreadCustom(new Runnable() {
                    @Override
                    public void run()
                    {
                        activity.startActivity( new Intent(Intent.ACTION_MAIN).addCategory
                                (Intent.CATEGORY_HOME) );
                    }
                });
            }
        }

        return quit;
    }

    private void showDebugBtns() {
        if (getAdManagerCallback().isInDebugMode()) {
            // The three listeners, in order: fetch and show an interstitial, open settings, load
            // and show a clip.
            AdsDebugUiUtils.showDebugBtns(
                    // Show ad listener
                    new View.OnClickListener() {
                        public void onClick(View e) {
                            fetchInterstitial();
                            startShowingInterstitialAd();
                        }
                    },
                    // Edit settings listener
                    new View.OnClickListener() {
                        public void onClick(View e) {
                            activity.showSettingsActivity();
                            SharedPreferences app_prefs = activity.getSharedPreferences(
                                    activity.getPackageName() + ".v2.playerprefs",
                                    Context.MODE_PRIVATE
                            );
                            app_prefs.getString("StateHistory", "noData");
                        }
                    },
                    new View.OnClickListener() {
                        public void onClick(View e) {
                            clipManager.loadClip();
                            startShowingVideoClip();
                        }
                    },
                    getAdManagerCallback()
            );
        }
    }

    @UnityCallback
    public void PrepareO7InterstitialAd(final String urlPrefix, final String channelId) {
        // Cleared synchronously so a poll during the async preload does not return an earlier app
        // id.
        lastO7InterstitialReadyAppId = null;
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                activity.getSoftViewHandler().getInterstitialManager().preloadInterstitialAsync(urlPrefix, channelId);
            }
        });
    }

    @UnityCallback
    public boolean OpenO7InterstitialAd(final String channelId) {
        // Always returns true at once. The channel is reported not ready before opening, and a
        // null soft view means Unity gets a cancel.
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                setO7InterstitialAdReady(channelId, null, false);
                if (activity.getSoftViewHandler().checkAndOpenSoftView(SoftViewHandler.O7_INTERSTITIAL) == null) {
                    UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
                }
            }
        });

        return true;
    }

    @UnityCallback
    public String LastO7InterstitialReadyAppId(String channelId) {
        // Returns the one static value, whatever channelId is passed.
        return lastO7InterstitialReadyAppId;
    }

    public static void setO7InterstitialAdReady(String channelId, String appId, boolean ready) {
        lastO7InterstitialReadyAppId = appId;
        // With channel "main" and ready true, Unity receives {"id":"main","ready":true}.
        JsonObject json = new JsonObject();
        json.addProperty("id", channelId);
        json.addProperty("ready", ready);
        UnityHelper.unitySendMessage("_SetO7InterstitialAdReady", json.toString());
    }
}

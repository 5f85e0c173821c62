/*
 * Handles the Leadbolt interstitial module at one placement through the shared
 * LeadboltSessionManager. fetchAd initialises the session, installs a module listener and caches
 * the module. The listener maps cached, failed, loaded, clicked and closed events onto the base
 * class. Showing is another loadModule call, whose loaded event is where the pause happens.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.talkingfriends.LeadboltSessionManager;
import com.ixtenix.talkingfriends.ad.Interstitial;

/** The Leadbolt interstitial module, through the app's one Leadbolt session. */
public class LeadboltInterstitial extends NetworkInterstitial {

    static final String PLACEMENT = "inapp";

    public LeadboltInterstitial(Interstitial i) {
        super(i);
    }

    @Override
    public void fetchAd() {
        // The session is initialised before the listener is set. LeadboltInterstitialManager
        // repeats the init when the activity gets a new intent.
        LeadboltSessionManager.init(interstitial.adManagerCallback);
        LeadboltSessionManager.setInterstitialListener(new AppModuleListener() {
            @Override
            public void onModuleCached(String placement) {
                adLoaded();
            }

            @Override
            public void onModuleFailed(String placement, String error, boolean cached) {
                // Every module failure is code 3, whatever the cached flag says.
                adFailed(3);
            }

            @Override
            public void onModuleLoaded(String placement) {
                // Loaded fires once the module appears after showNetworkAd, so it starts the
                // pause; onModuleCached is what signals that an ad is ready.
                pauseForAd();
            }

            @Override
            public void onModuleClicked(String placement) {
                logClickedEvent();
            }

            @Override
            public void onModuleClosed(String placement) {
                resumeAfterAd();
            }

            @Override
            public void onMediaFinished(boolean viewClicked) {
            }
        });
        // This call only fills the cache; the loadModule call in showNetworkAd is what puts the
        // module on screen.
        AppTracker.loadModuleToCache(getActivity(), PLACEMENT);
    }

    @Override
    public boolean haveAd() {
        return AppTracker.isAdReady(PLACEMENT);
    }

    @Override
    void showNetworkAd() {
        AppTracker.loadModule(getActivity(), PLACEMENT);
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new LeadboltInterstitial(interstitial);
    }
}

/*
 * Starts a Leadbolt AppTracker session once and sends module callbacks to either a clip or an
 * interstitial listener. moduleListener decides by the position string: the configured video
 * position goes to the clip listener, and every other position goes to the interstitial listener.
 * Both listeners may be null, in which case the event is dropped, and they can be swapped at any
 * time through the synchronized setters.
 */
package com.ixtenix.talkingfriends;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

public class LeadboltSessionManager {

	private static final String TAG = "LeadboltSessionManager";
	
	/**
	 * Never reset, so the session is started at most once per process.
	 */
	private static boolean initialized = false;
	
	private static AppModuleListener interstitialListener;
	private static AppModuleListener clipListener;

	private static final AppModuleListener moduleListener = new AppModuleListener() {

		@Override
		public void onModuleCached(String position) {
			
			// Example: a position equal to the configured video position goes to clipListener, and
			// any other value goes to interstitialListener. The constant is the receiver of
			// equals, so a null position counts as non-video. The other module callbacks below use
			// the same routing.
			if (AdParams.LeadBolt.videoPosition.equals(position)) {
				if (clipListener != null) {
					clipListener.onModuleCached(position);
				}
			} else {
				if (interstitialListener != null) {
					interstitialListener.onModuleCached(position);
				}
			}
		}

		@Override
		public void onModuleClicked(String position) {

			if (AdParams.LeadBolt.videoPosition.equals(position)) {
				if (clipListener != null) {
					clipListener.onModuleClicked(position);
				}
			} else {
				if (interstitialListener != null) {
					interstitialListener.onModuleClicked(position);
				}
			}
		}

		@Override
		public void onModuleClosed(String position) {

			if (AdParams.LeadBolt.videoPosition.equals(position)) {
				if (clipListener != null) {
					clipListener.onModuleClosed(position);
				}
			} else {
				if (interstitialListener != null) {
					interstitialListener.onModuleClosed(position);
				}
			}
		}

		@Override
		public void onModuleFailed(String position, String errorMsg, boolean expired) {

			if (AdParams.LeadBolt.videoPosition.equals(position)) {
				if (clipListener != null) {
					clipListener.onModuleFailed(position, errorMsg, expired);
				}
			} else {
				if (interstitialListener != null) {
					interstitialListener.onModuleFailed(position, errorMsg, expired);
				}
			}
		}

		@Override
		public void onModuleLoaded(String position) {

			if (AdParams.LeadBolt.videoPosition.equals(position)) {
				if (clipListener != null) {
					clipListener.onModuleLoaded(position);
				}
			} else {
				if (interstitialListener != null) {
					interstitialListener.onModuleLoaded(position);
				}
			}
		}

		@Override
		public void onMediaFinished(boolean viewClicked) {

			// This callback carries no position, so it always goes to the clip listener, never the
			// interstitial one.
			if (clipListener != null) {
				clipListener.onMediaFinished(viewClicked);
			}
		}
	};
	
    public static synchronized void init(BaseAdManager.AdManagerCallback callback) {

        Util.ensureUiThread();
        
        // Called on every init, before the initialized check, so the forwarding listener is set
        // again even after the session has started.
        AppTracker.setModuleListener(moduleListener);
        
        if (!initialized) {
            // The application context is used instead of the activity, and the test app id is
            // chosen only by the ad manager's test mode flag at the first start.
            AppTracker.startSession(callback.getActivity().getApplicationContext(),
            		callback.getAdManager().runAdsInTestMode() ? AdParams.LeadBolt.testAppID : AdParams.LeadBolt.appID);
        	
        	initialized = true;
        }
    }
    
    /**
     * Null is allowed. Clip events, including onMediaFinished, are then dropped.
     */
    public static synchronized void setClipListener(AppModuleListener clipListener) {
    	LeadboltSessionManager.clipListener = clipListener;
    }
    
    /**
     * Null is allowed. Non-video module events are then dropped.
     */
    public static synchronized void setInterstitialListener(AppModuleListener interstitialListener) {
    	LeadboltSessionManager.interstitialListener = interstitialListener;
    }

}

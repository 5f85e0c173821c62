/*
 * Starts the Chartboost SDK once for an activity and routes all its delegate callbacks through one
 * fixed forwarding delegate. Interstitial events go to the interstitial listener and rewarded
 * video events go to the clip listener. Either listener may be null or be replaced at any time,
 * because each callback reads the current static field. Yes/no questions from the SDK get false
 * when no listener is set, with the exceptions noted below.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

public class ChartboostManager {

	/**
	 * Never reset, so after one successful init, later calls skip SDK setup even if they pass a
	 * different activity.
	 */
	private static boolean initialized = false;
	
	/**
	 * Listeners that receive the interstitial and rewarded video callbacks
	 * forwarded by forwardingDelegate.
	 */
	private static ChartboostDelegate interstitialListener;
	private static ChartboostDelegate clipListener;

	/**
	 * Forwards callbacks to the current interstitial/clip listeners, if set
	 */
    private static final ChartboostDelegate forwardingDelegate = new ChartboostDelegate() {
        @Override
        public void didClickInterstitial(String location) {
        	if (interstitialListener != null) {
        		interstitialListener.didClickInterstitial(location);
        	}
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
			// With no listener, interstitials are never requested, so none can load until
			// setInterstitialListener has been called.
			return (interstitialListener != null) ? interstitialListener.shouldRequestInterstitial(location) : false;
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
			// Display is always allowed without asking the listener, so the request check on the
			// line above is the only listener gate for interstitials.
			return true;
        }

        @Override
        public void didDismissInterstitial(String location) {
        	if (interstitialListener != null) {
        		interstitialListener.didDismissInterstitial(location);
        	}
        }

        @Override
        public void didCloseInterstitial(String location) {
        	if (interstitialListener != null) {
        		interstitialListener.didCloseInterstitial(location);
        	}
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
        	if (interstitialListener != null) {
        		interstitialListener.didFailToLoadInterstitial(location, error);
        	}
        }

        @Override
        public void didCacheInterstitial(String location) {
        	if (interstitialListener != null) {
        		interstitialListener.didCacheInterstitial(location);
        	}
        }

        @Override
        public boolean shouldRequestMoreApps(String location) {
            // More-apps pages are always declined, no matter which listeners are set.
            return false;
        }

        @Override
        public boolean shouldDisplayMoreApps(String location) {
            // Same as the request check: more-apps content is never shown.
            return false;
        }

        @Override
        public void didFailToRecordClick(String location, CBError.CBClickError error) {
        	if (interstitialListener != null) {
        		interstitialListener.didFailToRecordClick(location, error);
        	}
        }

        @Override
		public boolean shouldDisplayRewardedVideo(String location) {
			// Without a clip listener, rewarded videos are refused. With one, the listener
			// decides.
			return (clipListener != null) ? clipListener.shouldDisplayRewardedVideo(location) : false;
		}

		@Override
		public void didCacheRewardedVideo(String location) {
			if (clipListener != null) {
				clipListener.didCacheRewardedVideo(location);
			}
		}

		@Override
		public void didFailToLoadRewardedVideo(String location,
				CBError.CBImpressionError error) {
			if (clipListener != null) {
				clipListener.didFailToLoadRewardedVideo(location, error);
			}
		}

		@Override
		public void didDismissRewardedVideo(String location) {
			if (clipListener != null) {
				clipListener.didDismissRewardedVideo(location);
			}
		}

		@Override
		public void didCloseRewardedVideo(String location) {
			if (clipListener != null) {
				clipListener.didCloseRewardedVideo(location);
			}
		}

		@Override
		public void didClickRewardedVideo(String location) {
			if (clipListener != null) {
				clipListener.didClickRewardedVideo(location);
			}
		}

		@Override
		public void didCompleteRewardedVideo(String location, int reward) {
			if (clipListener != null) {
				clipListener.didCompleteRewardedVideo(location, reward);
			}
		}

		@Override
		public void didDisplayRewardedVideo(String location) {
			if (clipListener != null) {
				clipListener.didDisplayRewardedVideo(location);
			}
		}

		@Override
		public void willDisplayVideo(String location) {
			if (clipListener != null) {
				clipListener.willDisplayVideo(location);
			}
		}
    };
    
    public static synchronized void init(BaseAdManager.AdManagerCallback callback) {
    	
        // Runs before the initialized check, so every call, including the repeated no-op ones,
        // goes through this thread check.
        Util.ensureUiThread();

        if (!initialized) {
        	Activity activity = callback.getActivity();

        	/*
        	 * start session BEFORE setting logging level
        	 */
            Chartboost.startWithAppId(activity,
            		callback.getAdManager().runAdsInTestMode() ? AdParams.ChartBoost.testAppID : AdParams.ChartBoost.appID,
            		callback.getAdManager().runAdsInTestMode() ? AdParams.ChartBoost.testAppSignature : AdParams.ChartBoost.appSignature);
            // Full logging only in debug mode, otherwise integration-level logging.
            Chartboost.setLoggingLevel(callback.isInDebugMode() ? CBLogging.Level.ALL : CBLogging.Level.INTEGRATION);
            // Applies to every ad the SDK shows from now on.
            Chartboost.setShouldHideSystemUI(true);

            // Always use the forwarding delegate, which skips listeners that are not set
            Chartboost.setDelegate(forwardingDelegate);

            // The delegate is installed before onCreate, so forwarding is in place when the
            // lifecycle call runs.
            Chartboost.onCreate(activity);

            // Set only after every call above has returned. If one of them throws, the flag stays
            // false and the next init tries again.
            initialized = true;
        }
    }
    
    /**
     * Null is allowed. Forwarding then skips interstitial events and the request check returns
     * false.
     */
    public static synchronized void setInterstitialListener(ChartboostDelegate interstitialListener) {
    	ChartboostManager.interstitialListener = interstitialListener;
    }
    
    /**
     * Null is allowed. Rewarded video events are then skipped and display is refused.
     */
    public static synchronized void setClipListener(ChartboostDelegate clipListener) {
    	ChartboostManager.clipListener = clipListener;
    }

}

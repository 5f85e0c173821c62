/*
 * Starts the Unity Ads SDK once and sends its callbacks to one of two replaceable listeners. The
 * SDK only ever gets mainListener, which sends the rewarded video zone to the clip listener and
 * every other zone to the interstitial listener. Because the setters only swap static fields, a
 * new listener starts getting events right away, without calling init again.
 */
package com.ixtenix.talkingfriends;

import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

@SuppressWarnings("deprecation")
public class ApplifierManager {

	private static final String TAG = "ApplifierManager";

	/**
	 * Set by init and cleared by any SDK error, so the next init after an error calls
	 * UnityAds.initialize again.
	 */
	private static boolean initialized = false;
	
    private static final IUnityAdsListener mainListener = new IUnityAdsListener() {

		@Override
    	public final void onUnityAdsReady(String zoneID) {
    		// Exact string match. Any other zone id, including an unknown one, goes to the
    		// interstitial listener. A null id would throw, because equals is called on it.
    		if (zoneID.equals("rewardedVideoZone")) {
    			clipListener.onUnityAdsReady(zoneID);
    		} else {
    			interstitialListener.onUnityAdsReady(zoneID);
    		}
    	}
    	
		@Override
    	public final void onUnityAdsStart(String zoneID) {
    		if (zoneID.equals("rewardedVideoZone")) {
    			clipListener.onUnityAdsStart(zoneID);
    		} else {
    			interstitialListener.onUnityAdsStart(zoneID);
    		}
    	}

		@Override
    	public final void onUnityAdsFinish(String zoneID, UnityAds.FinishState state) {
    		if (zoneID.equals("rewardedVideoZone")) {
    			clipListener.onUnityAdsFinish(zoneID, state);
    		} else {
    			interstitialListener.onUnityAdsFinish(zoneID, state);
    		}
    	}
    	
		@Override
    	public final void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
    		// Errors are not forwarded to either listener. Only the init flag is reset.
    		initialized = false;
    	}
    	
    };

    // shadow default implementation
    private static IUnityAdsListener interstitialListener = new IUnityAdsListener() {

		// Every method of this default does nothing, so mainListener can forward events before
		// setInterstitialListener has been called.
		@Override
		public final void onUnityAdsError(UnityAds.UnityAdsError error, String message) {}

		@Override
		public final void onUnityAdsFinish(String zoneID, UnityAds.FinishState state) {}

		@Override
		public final void onUnityAdsReady(String zoneID) {}

		@Override
		public final void onUnityAdsStart(String zoneID) {}
    	
    };

    // shadow default implementation
    private static IUnityAdsListener clipListener = new IUnityAdsListener() {

		// Does nothing, like the interstitial default, so clip events arriving before
		// setClipListener are dropped.
		@Override
		public final void onUnityAdsError(UnityAds.UnityAdsError error, String message) {}

		@Override
		public final void onUnityAdsFinish(String zoneID, UnityAds.FinishState state) {}

		@Override
		public final void onUnityAdsReady(String zoneID) {}

		@Override
		public final void onUnityAdsStart(String zoneID) {}
    	
    };

    /**
     * Synchronized and run once. Later calls return without using the callback until an error
     * clears the flag. Test mode is read from the ad manager only on the first start.
     */
    public static synchronized void init(BaseAdManager.AdManagerCallback callback) {
        if (!initialized) {
            UnityAds.initialize(callback.getActivity(), AdParams.Applifier.appID, mainListener, callback.getAdManager().runAdsInTestMode());
            initialized = true;
        }
    }
    
    /**
     * Must not be null, because mainListener calls it without a null check.
     */
    public static synchronized void setInterstitialListener(IUnityAdsListener interstitialListener) {
    	ApplifierManager.interstitialListener = interstitialListener;
    }
    
    /**
     * Must not be null. mainListener sends every rewarded video zone event here without a check.
     */
    public static synchronized void setClipListener(IUnityAdsListener clipListener) {
    	ApplifierManager.clipListener = clipListener;
    }

}

/*
 * Wraps a Facebook Audience Network banner as one ad provider for the ad manager. setup builds the
 * banner on the UI thread and blocks the caller until that is done. requestFreshAd either hands
 * over an ad that has already arrived or asks for a new one, then waits on the same lock and
 * condition that onAdLoaded and onError signal. A difference between lastAdReceived, written by
 * the callback, and lastAdDelivered, written by the requester, marks an ad not yet handed over.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class FBAdProvider extends AdProviderBase implements AdListener {

	private static final String TAG = AmAdProvider.class.getName();
	
	private static final String PREFS_NAME = "FBAdPrefs";
	
	private static final String DEVICE_ID_HASH_PREFS_KEY = "deviceIdHash";
	
	static final int ADTYPE_ORDINARY = 0;
	
	private AdView adView;
	
	private AdSize adSize;
	
	private ReentrantLock adReceivedLock;
	private Condition adReceivedCond;
	
	/**
	 * Holds the wall-clock time set in onAdLoaded. It is volatile because the SDK callback writes
	 * it and the thread calling requestFreshAd reads it.
	 */
	private volatile long lastAdReceived;
	
	private long lastAdDelivered;
	
	private int adType;

	public FBAdProvider(AdManager adManager, int width, int adType) {
		
		super(adManager, width);
		
		this.adType = adType;
		
		name = "facebook";		
	}

	public void setup() {
		
		if (adView != null) {
			
			super.setup();
			
		} else {
			
			adReceivedLock = new ReentrantLock();
			adReceivedCond = adReceivedLock.newCondition();
			
			// The lock is taken before posting, so the UI-thread runnable cannot signal until the
			// await below releases it, and the signal cannot be missed.
			adReceivedLock.lock();
			
			try {
				
				adManager.getActivity().runOnUiThread(new Runnable() {

					public void run() {

						if (adManager.runAdsInTestMode()) {
					       
							String deviceIdHash = getTestID(adManager.getActivity());
					        
					        if (deviceIdHash != null) {
					        	
					        	AdSettings.addTestDevice(deviceIdHash);
					        }					
						}						
						
						// A width of 728 selects the 90-pixel-high banner and the 728x90 placement
						// ID. Any other width gets the 50-pixel-high banner and the default ID.
						adSize = width == 728 ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50;
						
						adView = new AdView(adManager.getActivity(), width == 728 ? AdParams.FBAds.banner728x90ID : AdParams.FBAds.bannerID, adSize);
						
						adView.setAdListener(FBAdProvider.this);
						
						RelativeLayout topLevel = createTopLevel(adView);
						
						topLevel.addView(adView);				
						
						setupLayout(topLevel);
						
						adReceivedLock.lock();
						
						try {
							
							adReceivedCond.signal();
							
						} finally {
							
							adReceivedLock.unlock();
						}					
					}
				});
	            
                adReceivedCond.await();

			} catch (InterruptedException e) {

				/* do not handle errors */
				
			} finally {
				
				adReceivedLock.unlock();
			}
			
		}
	}
	
	protected View getAdView() {
		
		// Returns the RelativeLayout wrapper that setup added the banner to, not the banner
		// itself.
		return (View) adView.getParent();
	}
	
	/**
	 * If onAdLoaded fired since the last delivery, that ad is handed over without a new request.
	 * Otherwise a load is posted and the caller waits up to AD_REFRESH_TIMEOUT, and a timeout sets
	 * "fail-timeout". An error callback leaves the timestamps equal, so false comes back with the
	 * reason onError set. Example: both timestamps are 1000 and a load completes at 5000; the
	 * recursive call sees 1000 != 5000, stores 5000 and returns true.
	 */
	public boolean requestFreshAd() {
		
		boolean	refreshed = false;
		
		if (lastAdDelivered != lastAdReceived) {
			
			lastAdDelivered = lastAdReceived;
			
			refreshed = true;			
		
		} else {
		    
			O7AdInfo adInfo = AdManager.getAdInfo(AdManager.getAdManagerCallback().getActivity());
			
			// No load is requested when ad tracking is disabled or limited, so refreshed stays
			// false and failReason is left as it was.
			if (!AdManager.isAdTrackingDisabled() && !adInfo.isLAT) {
				
				adReceivedLock.lock();
			    
			    try {
			    	
					adManager.getActivity().runOnUiThread(new Runnable() {

			         	public void run() {
				
							adView.loadAd();
						}
					});
			        			    
		            boolean signaled = adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS);
		            
		            if (!signaled) {
		            	
		    			failReason = "fail-timeout";		    			
		            
		            } else if (lastAdDelivered != lastAdReceived) {
		            	
		            	refreshed = requestFreshAd();
		            }
		            
			    } catch (InterruptedException e) {
			    	
			        /* do nothing */
			    	
			    } finally {
			    	
			    	adReceivedLock.unlock();
			    }
			}			
		}
		
		return refreshed;
	}

	public void onError(Ad ad, AdError error) {
		
		new StringBuilder("onError = ").append(error.getErrorMessage());
		
		// NO_FILL maps to "fail-nofill" and every other error to "fail-other"; in both cases the
		// waiting requester is woken.
		if (error == AdError.NO_FILL) {
			
			failReason = "fail-nofill";
		
		} else {
			
			failReason = "fail-other";			
		}
		
		adReceivedLock.lock();
		
		try {
			
			adReceivedCond.signal();
			
		} finally {
			
			adReceivedLock.unlock();
		}
	}

	public void onAdLoaded(Ad ad) {
		
		adReceivedLock.lock();
		
		try {
			
			lastAdReceived = System.currentTimeMillis();
			
			adReceivedCond.signal();
			
		} finally {
			
			adReceivedLock.unlock();
		}
	}
	
	/**
	 * With opt-in, only a passed age gate enables the provider; otherwise every state except
	 * failed does.
	 */
	public boolean isEnabled() {
		
		int state = BaseAdManager.getAgeGateState();
		
		if (adManager.isAgeGateOptIn()) {
			
			return state == BaseAdManager.AGE_GATE_PASSED;
		
		} else {
			
			return state != BaseAdManager.AGE_GATE_FAILED;
		}
	}
	
	/**
	 * Returns the test device hash stored in private prefs, or null when none was saved, in which
	 * case setup registers no test device.
	 */
	public static String getTestID(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		return prefs.getString(DEVICE_ID_HASH_PREFS_KEY, null);
	}

	@Override
	public void onAdClicked(Ad ad) {
		
		adClicked();
	}
	
	@Override
	public String getName() {
		
		// Any type other than ordinary gets "-o7mediation" appended to the base name.
		return super.getName() + (adType == ADTYPE_ORDINARY ? "" : "-o7mediation");
	}

}

/*
 * Wraps a WelreNex banner view as one ad provider. setup builds and attaches the view on the UI
 * thread while the caller waits. requestFreshAd posts a load and waits on the same lock and
 * condition, which adLoaded and adFailedToLoad signal. A lastAdReceived that differs from
 * lastAdDelivered means a loaded ad is ready to hand over.
 */
package com.ixtenix.talkingfriends.ad;

import android.view.View;
import android.widget.RelativeLayout;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexBannerView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class WelreNexAdProvider extends AdProviderBase implements AdEventsListener {

	private static final String TAG = "WelreNexBannerProvider";

    private WelreNexBannerView adView;

	private ReentrantLock adReceivedLock;
	private Condition adReceivedCond;
	
	private volatile long lastAdReceived;
	private long lastAdDelivered;
	
	public WelreNexAdProvider(AdManager adManager, int width) {		
		
		super(adManager, width);
		
		name = "welrenex";
	}

	public void setup() {
		
		if (adView != null) {
			
			super.setup();
			
		} else {
			
			adReceivedLock = new ReentrantLock();
			adReceivedCond = adReceivedLock.newCondition();
			
			adReceivedLock.lock();
			
			try {
				
				adManager.getActivity().runOnUiThread(new Runnable() {

					@SuppressWarnings("deprecation")
					public void run() {

						adView = new WelreNexBannerView(adManager.getActivity());

						RelativeLayout topLevel = createTopLevel(adView);
						
						topLevel.addView(adView);
						
						setupLayout(topLevel);

						// The view is told it is attached only after it sits in the layout.
						adView.onAttached(adManager.getActivity());

						adReceivedLock.lock();						
						try {
							adReceivedCond.signal();			
						} finally {							
							adReceivedLock.unlock();
						}
					}
				});
	            
                // Because the lock was taken before posting, the runnable can signal only after
                // this await releases it.
                adReceivedCond.await();

			} catch (InterruptedException e) {

				/* do not handle errors */
				
			} finally {				
				adReceivedLock.unlock();
			}
			
		}
	}
	
	protected View getAdView() {
		
		return (View) adView.getParent();
	}
	
	public boolean requestFreshAd() {
		
		boolean	refreshed = false;
		
		// lastAdReceived is read once, so the comparison and the stored value agree even if
		// adLoaded writes a newer time in between.
		long received = lastAdReceived;
		if (lastAdDelivered != received) {
			
			lastAdDelivered = received;
			
			refreshed = true;			
		
		} else {
		    
			adReceivedLock.lock();
			
		    try {
		    	
				adManager.getActivity().runOnUiThread(new Runnable() {

		         	@SuppressWarnings("deprecation")
					public void run() {
	
						// The ID is chosen on each load, so a change of test mode takes effect on
						// the next request.
						final String WelreNexPubID = adManager.runAdsInTestMode() ? AdParams.WelreNex.testBannerID : AdParams.WelreNex.bannerID;
						 
		         		adView.loadAd(WelreNexPubID, 0, WelreNexAdProvider.this);
					}
				});
		        			    
	            // A timeout sets "fail-timeout", and a failure callback leaves the timestamps
	            // equal, so false is returned. A success makes the recursive call below take the
	            // delivery branch and return true.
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
		
		return refreshed;
	}

	@Override
	public void adFailedToLoad() {
		
		// Every load failure is reported as no fill, whatever its cause.
		failReason = "fail-nofill";
		
		adReceivedLock.lock();
		
		try {			
			adReceivedCond.signal();		
		} finally {			
			adReceivedLock.unlock();
		}
	}

	@Override
	public void adImpression() {		
		/* nothing */
	}

	@Override
	public void adLoaded() {
		
		adReceivedLock.lock();
		
		try {									
			lastAdReceived = System.currentTimeMillis();
						
			adReceivedCond.signal();		
		} finally {			
			adReceivedLock.unlock();
		}		
	}

	@Override
	public int getFingerPrint() {
		
		// This provider always reports fingerprint 31.
		return 31;
	}

	@Override
	public void videoCompleted(boolean completed) {

		new StringBuilder("videoCompleted: ").append(completed);
	}

	@Override
	public void videoStarted() {		
		/* nothing */		
	}
}

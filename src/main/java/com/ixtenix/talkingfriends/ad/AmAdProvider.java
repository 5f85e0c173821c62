/*
 * Serves AdMob banners through the Google Mobile Ads AdView, as one of four ad types that choose
 * the name, unit id and fingerprint. setup creates the view on the UI thread while the calling
 * thread waits on a condition. requestFreshAd starts a load on the UI thread and waits up to
 * AD_REFRESH_TIMEOUT for the listener to signal success or failure. lastAdReceived, set by
 * onAdLoaded, and lastAdDelivered, advanced by requestFreshAd, track whether a loaded ad has yet
 * been reported, and the lock guards both. setup must run first, since requestFreshAd uses the
 * lock and view it creates.
 */
package com.ixtenix.talkingfriends.ad;

import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class AmAdProvider extends AdProviderBase {

    private static final String TAG = "AdmobAdProvider";

    private Condition adReceivedCond;
    private ReentrantLock adReceivedLock;

    private AdView adView;

    /**
     * A loaded ad is still to be delivered whenever these two values differ.
     */
    private long lastAdReceived;
    private long lastAdDelivered;

	static final int ADTYPE_ORDINARY = 0;
	static final int ADTYPE_ADX = 1;
	static final int ADTYPE_ADX_2ND = 2;
	static final int ADTYPE_ADX_13PLUS = 3;

	private int adType;
	
    /**
     * Shared by all instances and computed once. If computing it fails it stays null, so the next
     * call tries again.
     */
    private static volatile String DEVICE_ID;	//	Admob's device ID in md5

	public AmAdProvider(AdManager adManager, int width, int adType) {
		super(adManager, width);
		this.adType = adType;
		// For an adType outside the four constants, name is left unset and getUnitId throws when
		// setup runs.
		switch (adType) {
		case ADTYPE_ORDINARY:
			name = "adMob";
			break;
		case ADTYPE_ADX:
			name = "adx";
			break;
		case ADTYPE_ADX_2ND:
			name = "adx-2nd";
			break;
		case ADTYPE_ADX_13PLUS:
			name = "adx-13plus";
			is13plus = true;
			break;
		default:
			break;
		}
	}

	@Override
	protected View getAdView() {
		return adView;
	}

    @Override
    public void setup() {
    	// A second call only makes the existing view visible again.
    	if (adView != null) {
    		super.setup();
    		return;
    	}
        final String unitId = getUnitId();
        // The age check throws before any lock or view is created.
        if (is13plus && !BaseAdManager.canUseOver13AdPositions()) {
        	throw new AgeGateNotPassedException(this);
        }
    	
        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();
        // The lock is taken before the runnable is posted, so the UI thread's signal after
        // setupLayout cannot fire before await, which releases the lock while waiting.
        adReceivedLock.lock();
        try {
	        adManager.getActivity().runOnUiThread(new Runnable() {
	            public void run() {
	                adView = new AdView(adManager.getActivity());
	                adView.setAdSize(width == 728 ? AdSize.LEADERBOARD : AdSize.BANNER);
	                adView.setAdUnitId(unitId);
	                adView.setAdListener(new AdListener() {
	        			public void onAdClosed() {
	        				//	do nothing
	        			}

	        			public void onAdOpened() {
	        				adClicked();
	        			}
	    				public void onAdFailedToLoad(int errorCode) {
	    	        		
	    		        	switch (errorCode) {
	    		        	case AdRequest.ERROR_CODE_NO_FILL:
	    		        		failReason = NO_FILL;
	    		        		break;
	    		        	default:
	    		        		failReason = OTHER;
	    		        		break;
	    		        	}

	    		        	adReceivedLock.lock();
	    		            try {
	    		                adReceivedCond.signal();
	    		            } finally {
	    		                adReceivedLock.unlock();
	    		            }
	    				}
	    				public void onAdLoaded() {
	    		            adReceivedLock.lock();
	    		            try {
	    		                lastAdReceived = System.currentTimeMillis();
	    		                adReceivedCond.signal();
	    		            } finally {
	    		                adReceivedLock.unlock();
	    		            }
	    				}
	    			});
	                setupLayout(adView);
	    			adReceivedLock.lock();
	    			try {
	    				adReceivedCond.signal();
	    			} finally {
	    				adReceivedLock.unlock();
	    			}
	            }
	        });
	        // An interrupt ends the wait early, and the lock is still released in finally.
	        adReceivedCond.await();
        } catch (InterruptedException e) {
        } finally {
        	adReceivedLock.unlock();
        }
    }

    @Override
    public boolean requestFreshAd() {
    	adReceivedLock.lock();
    	try {
    		// An ad loaded since the last delivery, such as one the view fetched by itself, is
    		// reported as fresh without a new request.
    		if (lastAdDelivered != lastAdReceived) {
    			lastAdDelivered = lastAdReceived;
    			return true;
    		}
    	} finally {
    		adReceivedLock.unlock();
    	}
    	if (is13plus && !BaseAdManager.canUseOver13AdPositions()) {
			return false;
		}
    	boolean success = false;
        adReceivedLock.lock();
        try {
        	Bundle bundle = new Bundle();
        	// When useCMAds is true, the request is tagged for child-directed treatment.
        	if (adManager.useCMAds()) {
        		bundle.putInt("tag_for_child_directed_treatment", 1);
        	}
        	AdMobExtras extras = new AdMobExtras(bundle);
            final AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtras(extras);
            if (super.isTestMode()) {
				String deviceID = AmAdProvider.getAndSetDeviceIdinMD5();
            	builder.addTestDevice(deviceID);
			}
            final AdRequest adRequest = builder.build();
            // This thread holds the lock while the load is posted. The listener's signal blocks on
            // the lock until await releases it, so the signal cannot be missed.
            adManager.getActivity().runOnUiThread(new Runnable() {
				public void run() {
	            	try {
		                adView.loadAd(adRequest);
	            	} catch (NoClassDefFoundError error) {
	            		//  a missing library class counts as a failed load
	                    adReceivedLock.lock();
	                    try {
	                    	failReason = AdProviderBase.OTHER;
	    		            adReceivedCond.signal();
	                    } finally {
	    		            adReceivedLock.unlock();
	                    }
	            	}
				}
            });
            
            // A signal from onAdLoaded has advanced lastAdReceived, so the recursive call takes
            // the first branch and returns true. A failure signal leaves the timestamps equal, and
            // false is returned with the listener's failReason.
            if (adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
            	if (lastAdDelivered != lastAdReceived) {
            		success = requestFreshAd();
            	}
            } else {
            	failReason = AdProviderBase.TIMEOUT;
            }
        } catch (InterruptedException e) {
        } finally {
            adReceivedLock.unlock();
        }
        return success;
    }

    public static String getAndSetDeviceIdinMD5() {
		try {
			if (DEVICE_ID == null) {
				DEVICE_ID = AdProviderBase.md5(Settings.Secure.getString(AdManager.getAdManagerCallback()
						.getActivity().getContentResolver(),
						Settings.Secure.ANDROID_ID)).toUpperCase(Locale.US);
				new StringBuilder("AdMob test device ID = ").append(DEVICE_ID);
			}
			return DEVICE_ID;
		} catch (Exception e) {
		}
		return DEVICE_ID;
    }

	/**
	 * Appends a suffix for the ad type: ADTYPE_ADX gives AmAdProvider-adx for this class, and the
	 * ordinary type adds nothing.
	 */
	public String getName() {
		String suffix = "";
	    switch (adType) {
	        case ADTYPE_ADX: {
	            suffix = "-adx";
	            break;
			}
		    case ADTYPE_ADX_2ND: {
		        suffix = "-adx-2nd";
		    	break;
		    }
			case ADTYPE_ADX_13PLUS: {
				suffix = "-adx-13plus";
				break;
			}
	    }
		return super.getName() + suffix;
	}
	
	private String getUnitId() {
	    String unitId = null;
	    switch (adType) {
	        case ADTYPE_ORDINARY: {
	            unitId = AdParams.AdMob.licenceKey;
	            break;
			}
		    case ADTYPE_ADX: {
		        unitId = AdParams.AdMob.adXBannerID;
		    	break;
		    }
		    case ADTYPE_ADX_2ND: {
		        unitId = AdParams.AdMob.adX_2nd_BannerID;
		        break;
		    }
		    case ADTYPE_ADX_13PLUS: {
		    	unitId = AdParams.AdMob.adXBannerId13Plus;
		    	break;
		    }
        }
	    // An empty or missing unit id for the type throws instead of building an AdView without
	    // one.
	    if (TextUtils.isEmpty(unitId)) {
	        throw new MissingAdProviderIdException(getName() + " banner placement is missing");
	    }
	    return unitId;
	}
	
	@Override
	public int getFingerPrint() {
	    // The 2nd and 13plus types use fixed values in place of the value derived from the grid
	    // name.
	    if (adType == ADTYPE_ADX_2ND) {
	    	return 36;
	    }
		if (adType == ADTYPE_ADX_13PLUS) {
			return 44;
		}
		return super.getFingerPrint();
	}
}

/*
 * Runs a rotating banner ad slot and decides when full-screen ads may be shown. setupAdProviders
 * reads the stored config response, which a newer periodic response can override, and turns it
 * into static timing values. It then registers provider lists by name and builds the ordered
 * adProviders list from the grid order, a preference choice or country defaults, and gives each
 * provider a weight. start() posts the initial offline ad and launches an AdRoller thread. That
 * thread waits while ads are paused or hidden, loads providers one at a time, shows the one that
 * loaded and sleeps; sleepLock and sleepCond carry every visibility change to it. Per-provider
 * load statistics and the age gate answer are also kept in persistent storage here.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.o7interstitial.O7InterstitialViewHelper;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ActivityCallbacks;
import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;
import com.ixtenix.talkingfriends.ad.premium.Premium;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;
import com.ixtenix.talkingfriends.gui.O7AdLabelImageView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.codehaus.jackson.annotate.JsonProperty;

public abstract class BaseAdManager { 
    /**
     * Provider names as they appear in the grid's priority list; registered providers are stored
     * and looked up under the Locale.US lowercase form of these strings.
     */
    public static final String                             AD_PROVIDER_OUTFIT7            = "outfit7";
    public static final boolean                            IS_FAKE                        = false;
    /**
     * AD_PROVIDER_MILLENNIAL_MEDIA and AD_PROVIDER_MILLENIAL_MEDIA hold the same string, as do the
     * two premium constants below, so either spelling finds the same registered providers.
     */
    public static final String                             AD_PROVIDER_MILLENNIAL_MEDIA   = "MillenialMedia";
    public static final String                             AD_PROVIDER_NEXAGE             = "nexage";
    public static final String                             AD_PROVIDER_NEXAGE_RTB         = "nexage-rtb";
    public static final String                             AD_PROVIDER_MILLENIAL_MEDIA    = "MillenialMedia";
    public static final String                             AD_PROVIDER_MILLENNIAL_MEDIA_PREMIUM =  "MillenialMedia-premium";
    public static final String                             AD_PROVIDER_MILLENIAL_MEDIA_PREMIUM = "MillenialMedia-premium";
    public static final String                             AD_PROVIDER_INMOBI             = "InMobi";
    public static final String                             AD_PROVIDER_FB                 = "facebook";
    public static final String                             AD_PROVIDER_ADMOB              = "adMob";
    public static final String                             AD_PROVIDER_ADX                = "adx";
    public static final String                             AD_PROVIDER_ADX_2ND            = "adx-2nd";
    public static final String                             AD_PROVIDER_ADX_13PLUS         = "adx-13plus";
    public static final String                             AD_PROVIDER_INMOBI_13PLUS      = "InMobi-13plus";
    public static final String                             AD_PROVIDER_MOPUB              = "mopub";
    public static final String                             AD_PROVIDER_MOPUB_TWITTER      = "mopub-twitter";
    public static final String                             AD_PROVIDER_WELRENEX             = "welrenex";
    public static final String                             AD_PROVIDER_O7OFFLINE          = "o7offline";
    public static final String                             AD_PROVIDER_NO_BANNER          = "NoBanner";
    /**
     * GRID_ORDER and ALL_AVAILABLE are not providers but the two list modes stored in the
     * "bannerProvidersManualList" preference; setupS2S keeps them at indexes 0 and 1 of
     * availableProviders.
     */
    public static final String                             GRID_ORDER                     = "Grid defined";
    public static final String                             ALL_AVAILABLE                  = "All available";
    /**
     * Data name under which storeAdStats writes the AdStats object and loadAdStats reads it back.
     */
    private static final String                            AD_STATS_FILE_NAME             = "com.ixtenix.talkingfriends.ad.AdManager.AdStats";
    private static final String                            TAG                            = "BaseAdManager";
    /**
     * Shared by every instance and by the static helpers such as getAgeGateState and
     * AdStats.updateStats; each constructor call replaces it, so the last manager built wins.
     */
    private   static       AdManagerCallback                        adManagerCallback;
    @Deprecated
    public static List<String>   s2sProviders;
    /**
     * Choices offered for the manual provider preference; setupS2S appends one "s2s:<server>"
     * entry per server-to-server provider in the grid and re-sorts the array.
     */
    public static String[]                                 availableProviders             = 
        new String[]{ 
            GRID_ORDER, ALL_AVAILABLE, AD_PROVIDER_NO_BANNER, AD_PROVIDER_O7OFFLINE, AD_PROVIDER_OUTFIT7 }
        ;

    /**
     * Values stored under "ageGateResponse" in the age gate preferences; NEVER_USED is also the
     * default when nothing is stored.
     */
    public  static final int     AGE_GATE_NEVER_USED    = 0;
    public  static final int     AGE_GATE_PASSED        = 1;
    public  static final int     AGE_GATE_FAILED        = 2;
    public  static final int     AGE_GATE_CANCELLED     = 3;
    /**
     * Ten seconds, used as the default adLoadTimeout of a fresh JSONResponse and as the starting
     * banner load timeout before setup runs.
     */
    private static final long    FIXED_AD_REFRESH_TIMEOUT         = 10 * 1000;
    /**
     * Taken when the class loads; canShowFullPageAd holds back full-screen ads until
     * adDelayFirstInterstitialCallSec have passed since this moment.
     */
    private static final long    APP_START_TIME                   = System.currentTimeMillis();
    /**
     * Five seconds: the roller's sleep after a pass in which no provider loaded, and after showing
     * an offline ad or while the device is offline.
     */
    private static final long    NO_WORKING_AD_PROVIDER_REFRESH_INTERVAL = 
    															      5 * 1000;
    /**
     * These timing values are static, so every call to setup() overwrites them for all instances
     * in the process.
     */
    public         static        long    AD_REFRESH_TIMEOUT      = FIXED_AD_REFRESH_TIMEOUT;
    public         static        long    INTERSTITIAL_AD_REFRESH_TIMEOUT 
                                         = AD_REFRESH_TIMEOUT;
    /**
     * Its starting value of 10000 ms becomes the default adMinimalShowDuration of 10 seconds in
     * each new JSONResponse.Ad; once setup has run, new objects default to the last configured
     * value.
     */
    private static long    AD_MINIMAL_SHOW_DURATION_MILLIS        
    															      = AD_REFRESH_TIMEOUT;
    /**
     * 30 s by default; JSONResponse copies it, divided by 1000, into adRefreshInterval when the
     * object is created, and setup writes it back from that field times 1000 (10000 in debug
     * mode).
     */
    static         long    AD_REFRESH_INTERVAL               = 30 * 1000;
    /**
     * -1 until setup runs; setup clamps the next and initial load intervals into
     * 0..AD_REFRESH_INTERVAL, while a negative AD_SLEEP_BEFORE_NEXT_CYCLE turns off the
     * early-sleep check in queueAd.
     */
    private static long    AD_NEXT_LOAD_INTERVAL                    = -1;
    private static long    AD_INITIAL_LOAD_INTERVAL                 = -1;
    private static long    AD_SLEEP_BEFORE_NEXT_CYCLE               = -1;

    /**
     * Two static worker threads start once per process at class load. handler starts each AdRoller
     * loop on its own thread and runs the initial offline ad, and bannerHandler is public for outside banner work.
     */
    private static final HandlerThread   handlerThread = new HandlerThread("AdManagerHandlerThread");
    private static       Handler         handler;
    private static final HandlerThread   bannerHandlerThread;
    public  static       Handler         bannerHandler;

    static {
        // Each thread is started before getLooper is called; an unstarted HandlerThread has no
        // looper to hand to the Handler.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        bannerHandlerThread = new HandlerThread("BannerHandlerThread");
        bannerHandlerThread.start();
        bannerHandler = new Handler(bannerHandlerThread.getLooper());
    }

    /**
     * Becomes true on the first setupAdContainer call on Honeycomb or later, so the software layer
     * is requested for the container only once.
     */
    private        boolean hardwareAccelOff;
    /**
     * When true, setupAdProviders neither registers providers nor builds or starts the banner
     * list; only the interstitial is initialised.
     */
    private        boolean isBannerDisabled = false;
    private        BaseInterstitial   interstitial;
    public         boolean adsAtBottom;
    /**
     * Ordered providers the roller walks; its own monitor guards both the rebuild in
     * setupAdProviders and the snapshot taken in getAdProviders.
     */
    private        List<AdProvider>      adProviders;
    /**
     * Provider on screen now; when another ad replaces it, it receives onHide with the provider
     * taking over.
     */
    private        AdProvider            currAdProvider;
    private        String                marketSpecificGridString = "";
    /**
     * Package-private because AdStats reads it through the callback's manager; null until the
     * first setup.
     */
    JSONResponse                         jsonResponse;
    private        Toast                 toast;
    /**
     * Incremented once per AdRoller loop pass and reset to zero by newSession.
     */
    private        int                   nCycle;
    /**
     * onResume increments and onPause decrements it under sleepLock; ads count as visible only
     * while it is above zero.
     */
    private        int                   nResumed;
    /**
     * Number of setupAdProviders runs that reached runAfterSetupTasks; above zero means new
     * after-setup tasks run at once.
     */
    private        int                   nSetupTasks;
    private        AdRoller              adRefresher;
    /**
     * The JSONResponse whose adParallelWaitTime has already been turned into milliseconds, so
     * setup scales each loaded object once.
     */
    private        JSONResponse          scaledWaitTimeResponse;
    /**
     * When true, an empty provider list falls back to setupDefaultAdProviders, and start()
     * proceeds even with an empty list.
     */
    private 	   boolean               mInitAdsWithoutGrid   = true;
    
    /**
     * Static, so the container setup and the initial offline ad happen for the first start() in
     * the process, not once per instance.
     */
    private static int                   nRunning;
    /**
     * Last height reported to the label listener; adLabelHeight is the height set from outside,
     * and 0 there keeps the label out of the layout.
     */
    private        int                   currAdLabelHeight;
    public         int                   adLabelHeight;
    /**
     * While true, queueAd loads nothing and the roller skips the empty-pass reset of
     * lastAdProviders.
     */
    private        boolean               bannerExpanded;
    /**
     * Set by forceLoadNewAd under sleepLock to cut short the roller's current display interval.
     */
    private        boolean               forceLoadNewAd;
    private        EventTracker          eventTracker;
    /**
     * Container size in pixels and in density-independent units; measured lazily, and once the
     * width is positive it is never measured again.
     */
    private	       int 					 adWidthPX;
    private	       int 					 adHeightPX;
    private        int 					 adWidthLP;
    private        int 					 adHeightLP;
    /**
     * Serialises measurements and serves as the monitor that hands the UI-thread result back to a
     * waiting caller.
     */
    private        Object                measureMonitor = new Object();

    /**
     * Tasks added before the first setup has completed; runAfterSetupTasks runs and clears them
     * once.
     */
    private List<Runnable>               runAfterSetupTasksQueue = new LinkedList<Runnable>();

    /**
     * One condition shared by onResume, showAds, hideAds and forceLoadNewAd to wake the roller
     * thread from any of its waits.
     */
    private Lock                         sleepLock = new ReentrantLock();
    private Condition                    sleepCond = sleepLock.newCondition();

    /**
     * Starts true, so nothing loads until showAds is called, even after onResume.
     */
    private        boolean               isHidden = true;
    private        AdStats               adStats;
    /**
     * Guards replacing, storing and updating adStats; it is taken before the AdStats object's own
     * monitor.
     */
    private        Object                adStatsMonitor = new Object();
    private        AdInterfaces.UnityAdManagerCallback unityAdManagerCallback;
    /**
     * Serialises canShowFullPageAd calls.
     */
    private        final Object          showFullPageAdMonitor = new Object();
	/**
	 * Provider lists keyed by lowercase name, or "s2s:<server>" for server-to-server providers;
	 * each list may hold several size variants.
	 */
	Map<String, List<AdProvider>>        registeredProviders;
    private        AdInterfaces.AdLabelListener adLabelListener;

    /**
     * Returns true only when the marker file exists; any exception while checking, such as no
     * external storage, gives false.
     */
    public static boolean checkAdsDevelFileExist(){
    	boolean adsDevel = false;
    	try{
    		adsDevel = new File(Environment.getExternalStorageDirectory(), "Android/ads.devel").exists();
    	}catch (Exception e) {/** Do nothing*/ }
    	return adsDevel;
    }
    
    /**
     * The static callback must be set before loadAdStats, which reads its activity. The map's
     * overridden put stamps every provider in the stored list with the lowercase key as its remote
     * grid name, so each registration path tags providers the same way.
     */
    public BaseAdManager(AdManagerCallback adManagerCallback, int defaultMarginLP, int defaultMarginPX) {
    	FunNetworks.setBuild("free");
    	BaseAdManager.adManagerCallback = adManagerCallback;
        
        registeredProviders = new HashMap<String,List<AdProvider>>(){
        	@Override
        	public List<AdProvider> put(final String key, final List<AdProvider> value) {
        		// The list must not be null, or the loop throws before storing; an empty list is
        		// stored with nothing to stamp.
        		for (AdProvider adProvider : value) {
        			adProvider.setRemoteGridName(key.toLowerCase(Locale.US));
        		}
        		return super.put(key, value);
        	}
        };
        
        loadAdStats();
    }
    
// ================================================================================
//    Display and size
// ================================================================================

    public void setUnityAdManagerCallback(AdInterfaces.UnityAdManagerCallback unityAdManagerCallback){
        this.unityAdManagerCallback = unityAdManagerCallback;
    }
    
    /**
     * Must be set before setupAdProviders to take effect there; the parameter name is kept as it
     * stands.
     */
    public void setBannerDisabled(boolean handleCrossPromoAdsOnly){
        this.isBannerDisabled = handleCrossPromoAdsOnly;
    }
    
    
    /**
     * Looks the view up on every call, so the current activity's layout must contain
     * R.id.activead.
     */
    public RelativeLayout getAdContainer() {
        return (RelativeLayout)adManagerCallback.getActivity().findViewById(R.id.activead);
    }

    /**
     * Off the UI thread, the caller holds measureMonitor, posts the task and waits; on the UI
     * thread the task runs inline, and the reentrant monitor lets its finally block notify. The
     * container is measured with the display size as an AT_MOST limit. For example, a measured
     * width of 1080 px at density 3.0 gives adWidthLP 360. If measuring fails, the fields stay 0
     * and the next getter call tries again.
     */
    private void measureAdView() {
    	synchronized (measureMonitor) {
    		if(adWidthLP <= 0) {
    			Runnable getDimmentionsTask = new Runnable() {
    				@Override
    				public void run() {
    					try {
    					// Checked again inside the task, because another caller may have finished
    					// a measurement between the post and the run.
    					if(adWidthLP <= 0) {
    						WindowManager  wm = adManagerCallback.getActivity().getWindowManager();
    						Display d = wm.getDefaultDisplay();
    						RelativeLayout ar = getAdContainer();
    						try {
    							ar.measure(View.MeasureSpec.makeMeasureSpec(d.getWidth(), View.MeasureSpec.AT_MOST),
    									View.MeasureSpec.makeMeasureSpec(d.getHeight(), View.MeasureSpec.AT_MOST));
    						}catch(IllegalStateException e) {
    							// When measuring fails, the method returns early, and the finally
    							// block below still notifies a caller waiting off the UI thread.
    							return;
    						}
    						DisplayMetrics metrics = new DisplayMetrics();
    						d.getMetrics(metrics);
    						adWidthPX = ar.getMeasuredWidth();
    						adHeightPX = ar.getMeasuredHeight();
    						// Rounded, not truncated: 1000 px at density 2.625 is 380.95, which
    						// becomes 381.
    						adWidthLP = Math.round((float)ar.getMeasuredWidth()/metrics.density);
    						adHeightLP = Math.round((float)ar.getMeasuredHeight()/metrics.density);
    					}
    					} finally {
    						synchronized (measureMonitor) {
    							measureMonitor.notify();
    						}
    					}
    				}    			
    			};
    			if(Util.isOnUiThread()){
    				getDimmentionsTask.run();
    			}else {
    				adManagerCallback.getActivity().runOnUiThread(getDimmentionsTask);
    				try {
    					// wait releases measureMonitor, which the task's finally block needs in
    					// order to notify; the task can only notify after this wait has started.
    					measureMonitor.wait();
    				} catch (InterruptedException e) {/** So what!*/}
    			}
    		}
		}	
    }

    /**
     * Each getter may block its calling thread until the UI thread has measured the container.
     */
    public int getAdWidthLP() {
    	measureAdView();
    	return adWidthLP;
    }
    
    public int getAdHeightLP() {
    	measureAdView();
    	return adHeightLP;
    }
    
    public int getAdWidthPX() {
    	measureAdView();
    	return adWidthPX;
    }
    
    public int getAdHeightPX() {
    	measureAdView();
    	return adHeightPX;
    }
    
    

	/**
	 * Does nothing before the first ad is shown; afterwards it re-applies the label layout for the
	 * current provider.
	 */
	public void onAdLayout() {
        if(currAdProvider != null) {
            adjustAdLabel(currAdProvider);
        }
    }

    
    public void registerAdLabelListener(AdInterfaces.AdLabelListener listener){
    	this.adLabelListener = listener;
    }
    
    /**
     * The listener hears only changes: two calls in a row with 0 give at most one notification.
     */
    private void notifyAdLabelChange(int height){
    	if(height != currAdLabelHeight){
    		currAdLabelHeight = height;
    		if(adLabelListener != null){
    			adLabelListener.adLabelHeightChanged(height);
    		}
    	}
    }

    // One black or white bar per bit of the fingerprint, most significant bit first
    public static LinearLayout setupBarCode(Context context, long fingerPrint){
    	LinearLayout barCodeContainer = new LinearLayout(context);
    	long val = fingerPrint;
    	int  pos = 0;
    	BitSet bs = new BitSet();
    	// Collects the bits least significant first; 6 (binary 110) sets bits 1 and 2, so
    	// bs.length() is 3. A fingerprint of 0 sets no bits and gives an empty bar code.
    	while(val != 0){
    		if(val % 2 == 1){
    			bs.set(pos);
    		}
    		val = val/2;
    		pos++;
    	}
    	// Walking from the top bit down puts the most significant bit on the left; for 6 the bars
    	// read black, black, white.
    	for(int i = bs.length() - 1; i >= 0; i--){
    		FrameLayout fl = new FrameLayout(context);
    		LinearLayout.LayoutParams fLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
    		fLP.setMargins(1, 0, 1, 0);
    		fLP.weight = 1f;
    		fl.setLayoutParams(fLP);
    		fl.setBackgroundColor(Color.WHITE);
    		fl.setPadding(1, 0, 1, 0);
    		barCodeContainer.addView(fl);
    		View iv = new View(context);
    		iv.setBackgroundColor(bs.get(i) ? Color.BLACK : Color.WHITE);
    		fl.addView(iv);
    	}
    	// Eight pixels per bit, so a three-bit fingerprint gets a 24 px wide strip aligned to the
    	// right edge.
    	RelativeLayout.LayoutParams lLP = new RelativeLayout.LayoutParams(8*bs.length(), LinearLayout.LayoutParams.MATCH_PARENT);
    	lLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	barCodeContainer.setLayoutParams(lLP);
    	
    	return barCodeContainer;
    }
    
    /**
     * Views are fetched on the UI thread. There runOnUiThread runs the task at once, so the fields
     * are filled before it returns and no wait is needed. Elsewhere the caller already holds the
     * views monitor when it posts the task, so the task's notify cannot come before the wait. Next
     * the bar code is updated, and then the label is either hidden or placed around the ad and its
     * height reported.
     */
    public void adjustAdLabel(final AdProvider adProvider) {
    	final boolean useAdLabelProperties = adProvider.useAdLabelMargin(); 
    	// Local holder class, so the anonymous Runnable can write its results through a final
    	// reference.
    	class AdViews{
    		public View adLabelContainer;
    		public O7AdContainer rootAdContainer;
    	}
    	final AdViews views = new AdViews();
    	final RelativeLayout barCodeContainer;
    	synchronized(views){
    		getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					views.adLabelContainer = adManagerCallback.getActivity().findViewById(R.id.adLabelContainer);
					views.rootAdContainer  = (O7AdContainer) adManagerCallback.getActivity().findViewById(R.id.adLayout);
					synchronized (views) {
						views.notify();
					}
				}
			});
    		if(!Util.isOnUiThread()){
        		try {
					views.wait();
				} catch (InterruptedException e) {/** So What!*/}
    		}
    	}
    	
    	// Debug mode turns fingerprinting on in the shared response itself, so later callers also
    	// see it on.
    	if(isInDebugMode()){
    		jsonResponse.ad.useBannerFingerPrinting = true;
    	}
    	barCodeContainer = (RelativeLayout) views.rootAdContainer.findViewById(R.id.adBarCodeContainer);
    	
    	// When fingerprinting is on, the bar code strip's height is added to the ad height used to
    	// place the label.
    	int barcodeV = jsonResponse.ad.useBannerFingerPrinting? barCodeContainer.getHeight() : 0;
    	
    	getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(!jsonResponse.ad.useBannerFingerPrinting){
                	barCodeContainer.setVisibility(View.GONE);
                }else{
                	barCodeContainer.setBackgroundColor(Color.BLACK);
                	barCodeContainer.setVisibility(View.VISIBLE);
                	
                	LinearLayout barCode = setupBarCode(getActivity(), adProvider.getFingerPrint());
                	barCodeContainer.removeAllViews();
                	barCodeContainer.addView(barCode);
                }
			}
		});
    	
        // With the label turned off by config outside debug mode, the label is hidden and
        // listeners get height 0.
        if (!jsonResponse.adLabel && !isInDebugMode()) {
        	
        	getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
			       views.adLabelContainer.setVisibility(View.GONE);
			       views.rootAdContainer.calcLayout();
    			}
    		});
        	
        	notifyAdLabelChange(0);
        	return;
        }
        
        // A zero adLabelHeight reports 0 and leaves the label views untouched.
        int lH = adLabelHeight;
        
        if (lH == 0) {
        	notifyAdLabelChange(0); 
        	return;
        }

        final View av = getAdContainer();
        
        Display d     = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);

        RelativeLayout.LayoutParams avLP = (RelativeLayout.LayoutParams)av.getLayoutParams();
    	// With ads at the bottom the container is pushed down by the label height so the label
    	// fits above it.
    	avLP.topMargin  = adsAtBottom? lH : 0;

        // Provider width in dp times density; the height is 90 dp for a 728 dp provider and 50 dp
        // for any other. At density 2, a 320 dp provider gives 640 x 100 px plus the bar code
        // height.
        int adWidth     = (int)(adProvider.getWidth() * dm.density);
        int adHeight    = (int)((adProvider.getWidth() == 728? 90f : 50f) * dm.density) + barcodeV;
        
        int avWidth     = avLP.width;
        int avHeight    = avLP.height;
        
        // At the bottom the label sits at avHeight - adHeight, otherwise adHeight from the top.
        // horizCenter is (avWidth - adWidth) / 2: a 1080 px container and a 640 px ad give 220 px
        // on each side.
        int vertCenter  = adsAtBottom? avHeight - adHeight : adHeight;
        int horizCenter = (adWidth - avWidth)/-2;

        // Providers that do not use the label margin get zero offsets in both directions.
        vertCenter  = useAdLabelProperties? vertCenter : 0;
        horizCenter = useAdLabelProperties? horizCenter : 0;
        
        RelativeLayout.LayoutParams lvLP  = (RelativeLayout.LayoutParams)views.adLabelContainer.getLayoutParams();
        // The margins are written to the params object on the calling thread; the requestLayout
        // posted below applies them.
        lvLP.topMargin    = vertCenter;
        lvLP.bottomMargin = -vertCenter;
        lvLP.leftMargin   =  horizCenter;
        lvLP.rightMargin  = horizCenter;
 
   
    	getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				views.adLabelContainer.setVisibility(View.VISIBLE);
				views.adLabelContainer.requestLayout();
				av.requestLayout();
				views.rootAdContainer.calcLayout();
			}
		});
    	// Reported after the UI work has been posted, so the listener may hear the new height
    	// before the label is visible.
    	notifyAdLabelChange(lH);
    }

    /**
     * A width of 0 tells the two-argument form to use the display width.
     */
    private void setupAdContainer() {
        setupAdContainer(0, 0);
    }
    
    private void setupAdContainer(final int parentWidth, final int parentHeight) {
        final View av = getAdContainer();
        
    	// The flag is set before the task is posted, so later calls skip this block even before
    	// the UI thread has run it.
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
    			&& hardwareAccelOff == false) {
    		hardwareAccelOff  = true;
  
    		getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					av.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			});
    	}
    	
        WindowManager  wm = adManagerCallback.getActivity().getWindowManager();

        Display d     = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        RelativeLayout.LayoutParams avLP = (RelativeLayout.LayoutParams) av.getLayoutParams();

        int actualWidth;
        if(parentWidth == 0){
        	actualWidth = metrics.widthPixels;
        	avLP.width = actualWidth;
        } else {
        	actualWidth = parentWidth;
        	avLP.width = actualWidth;
        }
        
        // 90 dp tall when the width is at least 728 dp, otherwise 50 dp. 1536 px at density 2 is
        // 768 dp, giving 180 px; 1080 px at density 3 is 360 dp, giving 150 px.
        avLP.height = (int) (avLP.width >= (728 * metrics.density) ? (90 * metrics.density)
                                                                    : (50 * metrics.density));

        final O7AdLabelImageView adLabelView = (O7AdLabelImageView) adManagerCallback.getActivity().findViewById(R.id.adLabel);
        // The label view gets the banner height before both views are asked to lay out again.
        adLabelView.bannerHeight = avLP.height;
        
    	getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		        av.requestLayout();
		        adLabelView.requestLayout();
			}
		});
    }

    /**
     * Reads the "prefs" preferences file; false until something stores the flag.
     */
    public boolean isAgeGateOptIn(){
    	return getActivity().getSharedPreferences("prefs", 0).getBoolean("adsAgeGateOptIn", false);
    }
    
    
    public void setInterstitial(BaseInterstitial interstitial) {
        this.interstitial = interstitial;
    }
        
    public void setMarketSpecificGridString(String value){
    	// null is stored as an empty string, so the getter never returns null.
    	this.marketSpecificGridString = value == null ? "" : value;
    }
    
    public String getMarketSpecificGridString(){
    	return this.marketSpecificGridString;
    }
           
    public static AdManagerCallback getAdManagerCallback() {
		return adManagerCallback;
	}

    public Activity getActivity(){
    	return adManagerCallback.getActivity();
    }

    public void softResume() {
    	adManagerCallback.softResume();
    	
    }
    public void softPause() {
    	adManagerCallback.softPause();
    }
    
    public boolean isAppSoftPaused() {
    	return adManagerCallback.isAppSoftPaused();
    }
    
    public boolean isInDebugMode() {
        return adManagerCallback.isInDebugMode();
    }


    
    public void removeOtherViews() {
        adManagerCallback.removeOtherViews();
    }
     
  	

    public void houseAdClicked() {
        adManagerCallback.houseAdClicked();    
    }

    
    public void incMenuDisabled() {
        adManagerCallback.incMenuDisabled();
    }

    public void decMenuDisabled() {
        adManagerCallback.decMenuDisabled();
    }

    boolean useMoPubFailOverURL() {
        // Defaults to true before any config has been loaded.
        return jsonResponse == null ? true : jsonResponse.ad.adUseMoPubFailOverURL;
    }
    
    /**
     * Returns a copy, so callers cannot change the config's list through it; before setup has run
     * the result is an empty list.
     */
    List<String> getS2STemplateURLs() {
    	if(adManagerCallback.isInDebugMode() && jsonResponse != null) {
    		if(jsonResponse.ad.s2sTemplateURLs == null) {
    			jsonResponse.ad.s2sTemplateURLs = new ArrayList<String>();
    		}
    		// In debug mode the test template URL is moved to the front of the shared list, so it
    		// appears there only once however often this is called.
    		String debugTemplateURL = "http://s2s.example/templates/gz/android/";
    		jsonResponse.ad.s2sTemplateURLs.remove(debugTemplateURL);
    		jsonResponse.ad.s2sTemplateURLs.add(0, debugTemplateURL);
    	}

        return jsonResponse == null ? new ArrayList<String>() : new ArrayList<String>(jsonResponse.ad.s2sTemplateURLs);
    }

    /**
     * Reads the last known GPS and network fixes. A SecurityException (no permission) or an
     * IllegalArgumentException (unknown provider) leaves that fix null. If both exist, the newer
     * one by getTime wins: a GPS fix at 1000 and a network fix at 2000 return the network fix.
     * With no callback or no fix the result is null.
     */
    public Location getLocation() {
        Location result = null;
        if(adManagerCallback != null) {
        	LocationManager locationManager = (LocationManager)adManagerCallback.getActivity().getSystemService(Context.LOCATION_SERVICE);
        	
        	Location gpsLocation = null;
        	try {
        		gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        	}catch(SecurityException e) {}
        	catch(IllegalArgumentException e) {}
        	
        	Location networkLocation = null;
        	try {
        		networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        	}catch(SecurityException e) {}
        	catch(IllegalArgumentException e) {}
        	
        	new StringBuilder("gpsLocation = ").append(gpsLocation);
        	if(gpsLocation != null || networkLocation != null) {
        		if(gpsLocation != null && networkLocation != null) {
        			new StringBuilder("networkLocation = ").append(networkLocation).append(", tm = ")
        					.append(new Date(networkLocation.getTime()));
        			result = gpsLocation.getTime() > networkLocation.getTime()? gpsLocation : networkLocation;
        		}else {
        			result = gpsLocation != null? gpsLocation : networkLocation;
        		}
        	}
        }
        
        return result;
    }
    
    /**
     * Names are matched by normaliseProvider, so "s2s:<server>" entries match whatever their
     * further parts are. When both sides have four parts and the added number is larger, the
     * existing entry takes that number but keeps its own fourth part. For example, existing
     * "s2s:a:5:{ }" plus added "s2s:a:9:{ }" gives "s2s:a:9:{ }", while an added 3 changes
     * nothing. A non-numeric third part throws NumberFormatException. Names with no match are
     * appended.
     */
    public static void addOrReplaceProviders( List<String> addProviders, List<String> providers) {
    	OUTER:
    	for(String adProvider : addProviders) {
    		String normalisedName = normaliseProvider(adProvider);
    		
    		for(int idx = 0 ; idx < providers.size() ; idx++) {
    			if(normaliseProvider(providers.get(idx)).equals(normalisedName) ) {
    				
    				String[] p1FullName = parseS2SName(providers.get(idx));
    				String[] p2FullName = parseS2SName(adProvider);
    				
    				if(p1FullName != null && p1FullName.length == 4 
    						&& p2FullName != null && p2FullName.length == 4) {
    					
    					if(Integer.parseInt( p1FullName[2] ) < Integer.parseInt(p2FullName[2])) {
    						new StringBuilder("+ adProvider = ").append(providers.get(idx));
    						providers.set(idx, p1FullName[0] + ":" + p1FullName[1] + ":" + p2FullName[2] + ":" + p1FullName[3]);
    						new StringBuilder("- adProvider = ").append(providers.get(idx));
    					}
    				}
    				
    				// Only the first matching entry is considered, and a match that is not a
    				// four-part name is neither changed nor appended.
    				continue OUTER;
    			}
    		}
    		providers.add(adProvider);
    	}
    }

    /**
     * Returns the periodic response only when its stored timestamp is strictly newer than the
     * grid's; on equal timestamps or an IOException the result is null. The read goes through the
     * static callback's activity.
     */
    public static<T> T usePeriodicAdsOverGridAds(Context context, Class<T> adAuctionResponseClass) {
    	T result = null;
    	
		long gridLastModified = Util.getDataTimestamp(context, "jsonResponse");
		new StringBuilder("gridLastModified = ").append(gridLastModified);
		long periodicsLastModified = Util.getDataTimestamp(context, "periodicAdResponse");
		new StringBuilder("periodicLastModified = ").append(periodicsLastModified);
		
		if(periodicsLastModified > gridLastModified) {
			try {
				result = Util.readData(adManagerCallback.getActivity(), "periodicAdResponse", adAuctionResponseClass);
			} catch (IOException e) {/** So what! */}
		}    	
    	
    	return result;
    }
    
    /**
     * Grid and periodic reads share one try block, so a failed grid read also skips the periodic
     * override and leaves the field as it was. From a newer periodic response only the priority
     * list is taken.
     */
    private void setup() {
    	try {
    		jsonResponse = Util.readData(adManagerCallback.getActivity(), "jsonResponse", JSONResponse.class);

			final JSONResponse periodicAdResponse = usePeriodicAdsOverGridAds(adManagerCallback.getActivity(), JSONResponse.class);
			if(periodicAdResponse != null) {
				jsonResponse.adProviderPriority = periodicAdResponse.adProviderPriority;
			}
			new StringBuilder("jsonResponse.adProviderPriority = ").append(jsonResponse.adProviderPriority);
    	} catch (IOException e) {/** So what! */}


    	if(jsonResponse == null) {
    		jsonResponse = new JSONResponse();
    	}

		// bLTS of -1 falls back to adLoadTimeout: with the default 10 that gives 10000 ms, while
		// bLTS 7 gives 7000 ms. An interstitial iLTS of -1 falls back to the banner value.
		AD_REFRESH_TIMEOUT = jsonResponse.ad.bannerLoadTimeoutSeconds == -1 ? jsonResponse.adLoadTimeout * 1000
				: jsonResponse.ad.bannerLoadTimeoutSeconds * 1000;
    	INTERSTITIAL_AD_REFRESH_TIMEOUT = jsonResponse.ad.interstitialLoadTimeoutSeconds == -1 ? AD_REFRESH_TIMEOUT
                : jsonResponse.ad.interstitialLoadTimeoutSeconds * 1000;
		AD_REFRESH_INTERVAL = jsonResponse.adRefreshInterval * 1000;
		// This converts adParallelWaitTime to milliseconds in place, once per loaded object, so a
		// kept object is not multiplied again.
		if(jsonResponse != scaledWaitTimeResponse) {
			jsonResponse.adParallelWaitTime *= 1000;
			scaledWaitTimeResponse = jsonResponse;
		}
		AD_MINIMAL_SHOW_DURATION_MILLIS = jsonResponse.ad.adMinimalShowDuration * 1000;
		
		new StringBuilder("AD_REFRESH_TIMEOUT = ").append(AD_REFRESH_TIMEOUT);
		new StringBuilder("INTERSTITIAL_AD_REFRESH_TIMEOUT = ").append(INTERSTITIAL_AD_REFRESH_TIMEOUT);
		
    	if(isInDebugMode()){
    		AD_REFRESH_INTERVAL = 10000;
    	}

		// In debug mode the built-in server-to-server list is merged into the priority list, and
		// an empty list is created first if none was loaded.
		if (isInDebugMode()) {
    	
			if(jsonResponse.adProviderPriority == null) {
    			jsonResponse.adProviderPriority = new ArrayList<String>();
    		}
	    	addOrReplaceProviders(defaultS2SProviders, jsonResponse.adProviderPriority);
		}

		// Clamped against the interval set above, including the 10000 ms debug value. With a 30000
		// ms interval, -1 becomes -1000 and then 30000, 45 becomes 45000 and then 30000, and 20
		// stays 20000.
		AD_NEXT_LOAD_INTERVAL = jsonResponse.ad.adNextLoadInterval * 1000;
		if(AD_NEXT_LOAD_INTERVAL < 0 || AD_NEXT_LOAD_INTERVAL > AD_REFRESH_INTERVAL) {
			AD_NEXT_LOAD_INTERVAL = AD_REFRESH_INTERVAL;
		}

		AD_INITIAL_LOAD_INTERVAL = jsonResponse.ad.adInitialLoadInterval * 1000;
		if(AD_INITIAL_LOAD_INTERVAL < 0 || AD_INITIAL_LOAD_INTERVAL > AD_REFRESH_INTERVAL) {
			AD_INITIAL_LOAD_INTERVAL = AD_REFRESH_INTERVAL;
		}

		// Not clamped: the default -1 gives -1000, which switches off the early-sleep branch in
		// queueAd.
		AD_SLEEP_BEFORE_NEXT_CYCLE = jsonResponse.ad.sleepBeforeNextCycle*1000;
    }
    
   	/**
   	 * Skipped when no interstitial has been set.
   	 */
   	private void setupInterstitial() {
        if (interstitial != null) {
           interstitial.init();
        }
     
    }
  
	/**
	 * Runs on the handler thread. The first offline provider is shown only when requestFreshAd
	 * succeeds, and the provider being replaced is told which one takes over.
	 */
	private void showInitialOfflineAd() {
		AdProvider offlineAd = this.registeredProviders.get(AD_PROVIDER_O7OFFLINE.toLowerCase(Locale.US)).get(0);

		if (offlineAd != null) {
		   offlineAd.setup();
           if (offlineAd.requestFreshAd()) {
               if (currAdProvider != null) {
                   currAdProvider.onHide(offlineAd);
               }
               offlineAd.onShow();
               currAdProvider = offlineAd;
               adjustAdLabel(offlineAd);
           }
		}
	}

    public static void setupO7AdProvider(final String adProviderName, O7AdProvider adProvider) {
		int i = adProviderName.indexOf(":");
		boolean outfit7P  = adProviderName.substring(0, i).endsWith("p");
		String adProviderURL = adProviderName.substring(i + 1);
		adProvider.setURL(adProviderURL, outfit7P);
    }

    /**
     * Measuring width here may block until the UI thread has measured the container. At 728 dp or
     * more, the house list gets a 728 variant before the 320 one; narrower screens get only the
     * 320 variant. The offline list holds a single provider sized the same way, and each put goes
     * through the map's name-stamping override.
     */
    void registerProviders() {
    	List<AdProvider> offlineAd = new ArrayList<AdProvider>();
        if (getAdWidthLP() >= 728) {
        	offlineAd.add(new O7OffLineAdProvider(this, 728));
        } else {
        	offlineAd.add(new O7OffLineAdProvider(this, 320));
        }
        registeredProviders.put(AD_PROVIDER_O7OFFLINE.toLowerCase(Locale.US), offlineAd);

            List<AdProvider> adProviders = new ArrayList<AdProvider>();

            O7AdProvider houseAd;

            if (getAdWidthLP() >= 728) {
                houseAd = new O7AdProvider(this, 728);
            	try {
            		setupO7AdProvider(AD_PROVIDER_OUTFIT7 + "p:" + "http://ads.example/ad/ad.jsp?udid=" + Util.getDeviceId(adManagerCallback
   											.getActivity(),
									false) + "&devel=" + "true", houseAd);
            		
                     adProviders.add(houseAd);
                     registeredProviders.put(AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US), adProviders); 
            	}catch (Exception e) {/** So what!*/}
            }

            houseAd = new O7AdProvider(this, 320);
        	try {
        		setupO7AdProvider(AD_PROVIDER_OUTFIT7 + "p:" + "http://ads.example/ad/ad.jsp?udid=" + Util.getDeviceId(adManagerCallback
										.getActivity(),
								false) + "&devel=" + "true", houseAd);
        		
                 adProviders.add(houseAd);
                 registeredProviders.put(AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US), adProviders); 
        	}catch (Exception e) {/** So what!*/}
            
            //NO_BANNER
        	final List<AdProvider> noBanner = new ArrayList<AdProvider>();
        	noBanner.add(new NoBannerAdProvider(this));
        	
            registeredProviders.put(AD_PROVIDER_NO_BANNER.toLowerCase(Locale.US), noBanner); 
    }

    /**
     * Both arguments are ignored; this simply delegates to the no-argument form.
     */
    public synchronized void setupAdProviders(String gridOnlyProvider, boolean useGridSwitch) {
    	setupAdProviders();
    }

    /**
     * Four-part names of the form "s2s:server:number:rest", merged into the priority list by setup
     * only in debug mode.
     */
    private static List<String> defaultS2SProviders = new ArrayList<String>(Arrays.asList(
													new String[]{
															 "s2s:nasmedia:3:{ }",
															 "s2s:smaato:9:{ }",
															 "s2s:smaato_2nd:9:{ }",
															 "s2s:tapsense:7:{ }",
															 "s2s:taptica:4:{ }",
															 "s2s:vserv:4:{ }",
															 "s2s:inmobi:1:{ }",
															 "s2s:inmobi_13plus:1:{ }",
															 "s2s:inneractive:2:{ }",
															 "s2s:cheetah:1:{ }",
															 "s2s:mytarget:1:{ }"
													}));

    
    /**
     * Returns null for names without the "s2s:" prefix. "s2s:x" gives {"s2s","x"}, and "s2s:x:9:{
     * }" gives {"s2s","x","9","{ }"}. A name such as "s2s:x:9", with no colon after the third
     * part, makes substring throw StringIndexOutOfBoundsException.
     */
    public static String[] parseS2SName(String providerName) {
        String[] result = null;
        if(providerName.startsWith("s2s:")) {
        	String s2sServerName;
        	String s2sName = providerName.substring(4);
        
        	int i = s2sName.indexOf(':');
        	if(i == -1) {
        		s2sServerName = s2sName;
        		result = new String[2];
        		result[0] = "s2s";
        		result[1] = s2sServerName;
        	}else {
        		s2sServerName = s2sName.substring(0, s2sName.indexOf(':'));
                String[] parts = {
        				"s2s",
        				s2sServerName,
        				"",
        				""
        		};
        		
            	String afterServerName = providerName.substring(("s2s:" + s2sServerName + ":").length());
            	parts[2] = afterServerName.substring(0, afterServerName.indexOf(':'));

            	int nextPosition = ("s2s:" + s2sServerName + ":" + parts[2] + ":").length();
        		parts[3] = providerName.substring(nextPosition);
        		
        		result = parts;
        	}
        }
        
        return result;

    }

    /** Adds the name at the end of the available providers, unless it is there already. */
    static void addAvailableProvider(String name) {
        for (String s : availableProviders) {
            if (s.equals(name)) {
                return;
            }
        }
        // The array grows by one element per new name; the duplicate check before it is exact and
        // case-sensitive.
        String[] newList = new String[availableProviders.length + 1];
        System.arraycopy(availableProviders, 0, newList, 0, availableProviders.length);
        newList[availableProviders.length] = name;
        availableProviders = newList;
    }

    /**
     * Each server-to-server name in the priority list registers one 320-wide provider under
     * "s2s:<server>", so a later entry for the same server replaces an earlier one. The two mode
     * slots are blanked before sorting: the comparator puts empty strings first, so the slots stay
     * at indexes 0 and 1 and get their labels back afterwards. Among non-empty names, NoBanner
     * comes first, non-s2s names come before s2s ones, and ties are ordered alphabetically without
     * case.
     */
    private void setupS2S() {
	    S2SAdProvider.useBuiltInBrowser = jsonResponse.ad.s2sUseBuiltInBrowser;
	    S2SAdProvider.setDownloadManagerDisabled(jsonResponse.ad.s2sDisableDownloadManager);
        
    	availableProviders[1] = availableProviders[0] = "";
    	for (String providerName : jsonResponse.adProviderPriority) {
            if (providerName.startsWith("s2s:")) {
            	
        	  String[] adProviderNameId = parseS2SName(providerName);

        	  if(adProviderNameId == null) continue;
        	  
        	  List<AdProvider> s2sAdProviders = new ArrayList<AdProvider>();
        	  s2sAdProviders.add(new S2SAdProvider(this, 320, adProviderNameId[1], (adProviderNameId[2]), adProviderNameId[3]));

        	  if(s2sAdProviders.size() == 0) continue;
        	  registeredProviders.put("s2s:" + adProviderNameId[1], s2sAdProviders);

              addAvailableProvider(adProviderNameId[0] + ":" + adProviderNameId[1]);
            }

        }

	    Arrays.sort(availableProviders, new Comparator<String>() {

	    	@Override
	    	public int compare(String lhs, String rhs) {

	    		if(!TextUtils.isEmpty(lhs) && !TextUtils.isEmpty(rhs)) {
	    			if(lhs.equalsIgnoreCase(AD_PROVIDER_NO_BANNER)) {
	    				return -1;
	    			}else if(rhs.equalsIgnoreCase(AD_PROVIDER_NO_BANNER)) {
	    				return 1;
	    			}else if(lhs.startsWith("s2s") && !rhs.startsWith("s2s")) {
	    				return 1;
	    			}else if(!lhs.startsWith("s2s") && rhs.startsWith("s2s")) {
	    				return -1;
	    			}
	    		}

	    		return lhs.compareToIgnoreCase(rhs);
	    	}
	    });
	    availableProviders[0] = GRID_ORDER;
	    availableProviders[1] = ALL_AVAILABLE;
    }

    /**
     * "s2s:x:9:{ }" becomes "s2s:x", "s2s:x" stays as it is, and any name without the s2s prefix
     * comes back unchanged.
     */
    public static String normaliseProvider(String adProvider){
    	String result = null;
    	String[] s2sFullName = parseS2SName(adProvider);
    	if(s2sFullName != null) {
    		result=s2sFullName[0] + ":" + s2sFullName[1];
    	}else{
    		result=adProvider;
    	}
    	return result;
    	
    }
    
    /**
     * Providers are registered only while the map is empty. setup must run before setupS2S, which
     * reads the response it loads. In grid mode every house provider gets its URL from the
     * priority entry that names it. An exception stops the filling loop but keeps the providers
     * already added. Weights, the optional start and the queued after-setup tasks follow.
     */
    public synchronized void setupAdProviders() {

    	if(registeredProviders.isEmpty() && !isBannerDisabled) {
    		registerProviders();
    	}

    	setup();
    	setupS2S();

	    setupInterstitial();
        if(!isBannerDisabled)
        {
	    if(adProviders == null) {
	    	adProviders = new ArrayList<AdProvider>();
	    }
	    synchronized (adProviders) {
			adProviders.clear();
			// Fill adProviders
	        String manualProviderList = adManagerCallback.getPreferences().
	                getString("bannerProvidersManualList", GRID_ORDER);

            List<String> providersList = new ArrayList<String>();

            // With the default GRID_ORDER, the config's priority order is used; ALL_AVAILABLE
            // takes every registered key in map order; any other value names one provider.
            if(GRID_ORDER.equalsIgnoreCase(manualProviderList)) {
                providersList.addAll(jsonResponse.adProviderPriority);
            } else if(ALL_AVAILABLE.equalsIgnoreCase(manualProviderList)) {
                providersList.addAll(registeredProviders.keySet());
            } else {
                providersList.add(manualProviderList.toLowerCase(Locale.US));
            }

         	try {
     			for(String adProviderFullName : providersList) {
                    adProviderFullName = normaliseProvider(adProviderFullName);
            	    if(adProviderFullName.toLowerCase(Locale.US).startsWith(AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US)) 
       						&& GRID_ORDER.equalsIgnoreCase(manualProviderList)) {
                        List<AdProvider> p = registeredProviders.get(AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US));

                        if (p != null) {
                            for (AdProvider provider : p) {
                                if (provider != null) {
                                    try {
                                        setupO7AdProvider(adProviderFullName, (O7AdProvider) provider);
                                        adProviders.add(provider);
                                    } catch (Exception e) {/** So what, should never get here!*/}
                                }
                            }

                        }

                    } else {
            		   List<AdProvider> providers = registeredProviders.get(adProviderFullName.toLowerCase(Locale.US));

                       if(providers != null){
                            for(AdProvider provider : providers){
                                if(provider != null){
                                    adProviders.add(provider);
                                }
                            }
                        }
            	    }
     			}
         	} catch (Exception pEx) {
         		pEx.getMessage();
         	}

    		// Country defaults are added while the adProviders lock is still held.
    		if(mInitAdsWithoutGrid && adProviders.isEmpty()) {
    			setupDefaultAdProviders();
    		}
		}

		setupWeights();

		if (adManagerCallback.shouldStartAdsImmediately()) {
			start();
		}

		runAfterSetupTasks();
        }
    }

    /**
     * After the first setup has completed, the task runs at once on the caller's thread; before
     * that it is queued and later runs on the thread that completes the first setup.
     */
    public void addRunAfterSetupTask(Runnable task) {
    	synchronized(runAfterSetupTasksQueue) {
    		if(nSetupTasks > 0) {
    			task.run();
    		}else {
    			runAfterSetupTasksQueue.add(task);
    		}
    	}
    }

    private void runAfterSetupTasks() {
    	synchronized(runAfterSetupTasksQueue) {

    		// The post-increment test is true only for the first completed setup; later calls just
    		// raise the count.
    		if(nSetupTasks++ <= 0) {
    			for(Runnable task : runAfterSetupTasksQueue) {
    				task.run();
    			}

    			runAfterSetupTasksQueue.clear();
    		}
    	}
    }
	
    /**
     * Pads the weights list with zeros so every provider has an entry; a longer weights list is
     * left as it is.
     */
    private void ensureWeightsSize() {
    	while(jsonResponse.adProviderWeights.size() < adProviders.size()) {
    		jsonResponse.adProviderWeights.add(0);
    	}
    }
    /**
     * Each weight is w divided by the sum, and the delta is the smallest non-zero weight divided
     * by the sum. The default single weight of 100 with three providers becomes [100,0,0]: weights
     * 1, 0, 0 and delta 1. [50,30,20] gives 0.5, 0.3, 0.2 and delta 0.2. If every weight is zero,
     * the float division 0/0 gives NaN.
     */
    private void setupWeights() {
    	ensureWeightsSize();
    	int weightsSum = 0;
    	int smallestWeight = 0;
    	for(int w : jsonResponse.adProviderWeights) {
    		weightsSum += w;
    		if(w != 0 && (smallestWeight == 0 || w < smallestWeight) ) {
    			smallestWeight = w;
    		}
    	}
    	for(int i = 0 ; i < adProviders.size() ; i++) {
    		adProviders.get(i).setWeight( (float)jsonResponse.adProviderWeights.get(i) / (float)weightsSum); 
    		adProviders.get(i).setWeightDelta((float)(smallestWeight) / (float)weightsSum); 
    	}
    }
    
    /**
     * The list is chosen by the device country; names that are not registered are skipped, so the
     * result can stay empty.
     */
    private void setupDefaultAdProviders() {
        Locale.getDefault().getLanguage();
    	String loc = Locale.getDefault().getCountry();
        
        String[] providers = null;
        if (loc.equalsIgnoreCase("CN")) {
            providers = new String[] {AD_PROVIDER_MOPUB, AD_PROVIDER_INMOBI, AD_PROVIDER_ADMOB};
        }
        else if (loc.equalsIgnoreCase("KR")) {
            providers = new String[] {
                    AD_PROVIDER_MOPUB, 
                    AD_PROVIDER_INMOBI, 
                    AD_PROVIDER_ADMOB, 
                    AD_PROVIDER_MILLENNIAL_MEDIA
                    };
        }
        else {
            providers = new String[] {
                    AD_PROVIDER_MOPUB, 
                    AD_PROVIDER_INMOBI, 
                    AD_PROVIDER_MILLENNIAL_MEDIA, 
                    AD_PROVIDER_ADMOB
                    };
        }
        for(String providerName : providers) {
            final List<AdProvider> adProviderList = registeredProviders.get(providerName.toLowerCase(Locale.US));

            if(adProviderList != null){
                for(AdProvider adProvider : adProviderList){
                    if (adProvider != null){
                        try {
                            if (providerName.toLowerCase(Locale.US).startsWith(AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US))) {
                                setupO7AdProvider(providerName, (O7AdProvider) adProvider);
                            }
                            adProviders.add(adProvider);
                        } catch (Exception e) {/** So what, should never get here!*/}
                    }
                }
            }
        }
    }
    
    /**
     * Called under the adProviders lock. When every provider has spent its show quota, all quotas
     * are reset, and the list is then sorted in AdProvider's natural order. An empty list counts
     * as all spent, and resetting it does nothing.
     */
    private void adProviderCycle() {
	    
	    int nSpent = 0;
	    for(AdProvider ap : adProviders) {
    		nSpent += ap.isShowQuotaSpent() ? 1 : 0;
	    }
	    
	    if(nSpent == adProviders.size()) {
	        for(AdProvider ap : adProviders) {
	            ap.resetShowQuota();
	        }
	    }

		Collections.sort(adProviders);
		
    }

    /**
     * Static set of providers tried since the last reset; in cycle-all mode queueAd skips them,
     * and the roller clears the set after a visible pass that loaded nothing.
     */
    private static Set<AdProvider> lastAdProviders = new HashSet<AdProvider>();
    private boolean isCyclingAll() {
        return adManagerCallback.getPreferences().getBoolean("cycleAds", false);
    }

    public int getNCycle() {
    	return nCycle;
    }
    
    public void newSession() {
    	nCycle = 0;
    }
    
    /**
     * The reentrant lock lets sleepUntilVisible call this while it already holds sleepLock.
     */
    boolean adsVisible() {
    	sleepLock.lock();
    	try {
    		return nResumed <= 0 || isHidden ? false : true;
    	}finally {
    		sleepLock.unlock();
    	}
    }
    
    /**
     * Needs adProviders built by setupAdProviders. The static nRunning makes the container setup
     * and the offline ad happen on the first call in the process only. The adRefresher check runs
     * on the UI thread, so repeated calls from any instance create at most one roller for that
     * instance.
     */
    private void start() {
		if (adProviders != null && (mInitAdsWithoutGrid || !adProviders.isEmpty())) {
			if(nRunning++ == 0) {

				setupAdContainer();

				// The offline ad is posted to the handler thread, so its adjustAdLabel call waits
				// there for the UI thread instead of blocking the caller.
				handler.post(new Runnable() {

					@Override
					public void run() {
						showInitialOfflineAd();
					}
				});
			}

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adRefresher == null) {
						adRefresher = new AdRoller();
						// The roller gets its own thread because its run method loops forever;
						// only the thread start is posted to the handler.
						handler.post(new Runnable() {
							@Override
							public void run() {
								new Thread(adRefresher, "AdRollerThread").start();
							}
						});
					}
				}
			});
		}
	}

    /**
     * Shows only in debug mode. One toast is reused and placed just below the ad; getAdHeightPX
     * measures inline here because the code runs on the UI thread.
     */
    private void showMsg(final String msg){
	    if(!adManagerCallback.isInDebugMode()) return;
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(toast == null) {
					toast = Toast
							.makeText(
									adManagerCallback.getActivity().getApplicationContext(),
									"",
									Toast.LENGTH_SHORT
							);
					toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, getAdHeightPX());
				}
				toast.setText(msg);
				toast.show();
			}
		});
    }

    /**
     * The label is hidden too whenever it can be showing: no config yet, label enabled, or debug
     * mode. Setting isHidden under sleepLock and signalling lets a sleeping roller notice.
     */
    public void hideAds() {
    	adManagerCallback.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				getAdContainer().setVisibility(View.INVISIBLE);
				if(jsonResponse == null || jsonResponse.adLabel || isInDebugMode()){
			        adManagerCallback.getActivity().findViewById(R.id.adLabelContainer).setVisibility(View.INVISIBLE);
			    }
				sleepLock.lock();
		    	try {
		    		isHidden = true;
		    		sleepCond.signal();
		    	}finally {
		    		sleepLock.unlock();
		    	}
			}
		});
    }

    /**
     * The label is first made invisible, and onAdLayout then makes it visible again if the label
     * applies. If that throws, the container is emptied and still shown.
     */
    public void showAds() {
    	adManagerCallback.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
		    	sleepLock.lock();
		    	try {
		    		isHidden = false;
		    		sleepCond.signal();
		    		ViewGroup adContainer = getAdContainer();
		    		try {
		    			if((jsonResponse != null && jsonResponse.adLabel) || isInDebugMode()) {
		    				adManagerCallback.getActivity()
		    				.findViewById(R.id.adLabelContainer).setVisibility(View.INVISIBLE);
		    				onAdLayout();
		    			}
		    			adContainer.setVisibility(View.VISIBLE);
		    		}catch (Exception e) {
		    			adContainer.removeAllViews();
		    			adContainer.setVisibility(View.VISIBLE);
		    		}
		    	}finally {
		    		sleepLock.unlock();
		    	}
			}
		});
    }
    
    /**
     * The banner loop runs on its own thread, started from the static handler, and never returns. It waits until ads are
     * visible, fills its queue by loading providers one at a time, shows the queued result, then
     * sleeps for the refresh interval.
     */
    private class AdRoller implements Runnable {
    	
    	/**
    	 * Handoff between queueAd and the loader thread it starts for each attempt.
    	 */
    	Lock adLoadLock = new ReentrantLock();
    	Condition adLoadCond = adLoadLock.newCondition();
    	/**
    	 * Loaded providers waiting to be shown, guarded by the queue's own monitor.
    	 */
    	Queue<AdProviderEntry> adProviderQ = new LinkedList<AdProviderEntry>();
    	
    	boolean isOnLine() {
            return Util.isOnline(adManagerCallback.getActivity());
    	}

    	/**
    	 * Set by getAdProviders and read by run to choose between the initial and next load
    	 * intervals.
    	 */
    	boolean initialCall;
    	/**
    	 * Returns a copy made under the adProviders lock, so queueAd can walk it while setup
    	 * rebuilds the list. Offline, the result holds only the first offline provider.
    	 */
    	List<AdProvider> getAdProviders() {
    		List<AdProvider> providers;

    		synchronized (adProviders) {
    			initialCall = false;
    			if(isOnLine()) {
    				
    				adProviderCycle();
    				providers = new ArrayList<AdProvider>(adProviders);
    				// While no ad or only the offline ad has been shown, the adSkipInitially
    				// providers are left out and initialCall is set.
    				if((currAdProvider == null || currAdProvider.isOffLine()) && jsonResponse != null 
    						&& !jsonResponse.ad.adSkipInitially.isEmpty()) {
    					initialCall = true;
        				new StringBuilder("+ initial call, providers = ").append(providers);
        				for(String providerName : jsonResponse.ad.adSkipInitially) {
        					new StringBuilder("skipping ").append(providerName);
                            List<AdProvider> registeredProvidersFromGrid = registeredProviders.get(providerName.toLowerCase(Locale.US));

                            if(registeredProvidersFromGrid == null){

                                continue;
                            }

        					for(AdProvider provider : registeredProvidersFromGrid){
        						// Removing in a loop drops every occurrence, since a provider
        						// appears once for each priority entry that names it.
        						while(providers.remove(provider)) {}
        					}
        				}
        				new StringBuilder("- initial call, providers = ").append(providers);
    				}
    			}else {
    				providers = new ArrayList<AdProvider>();
                    final AdProvider offlineAd = BaseAdManager.this.registeredProviders.get(AD_PROVIDER_O7OFFLINE.toLowerCase(Locale.US)).get(0);

    				if (offlineAd != null) {
    					providers.add(offlineAd);
    				}
    			}

    		}

    		return providers;
    	}
    	
    	void addToQ(AdProvider adProvider) {
    		synchronized(adProviderQ) {
    			adProviderQ.offer(new AdProviderEntry(adProvider));
    		}
    	}
    	
    	/**
    	 * Returns null when the queue is empty.
    	 */
    	AdProvider retrieveFromQ() {
    		AdProvider r = null;
    		synchronized(adProviderQ) {
    			if(!adProviderQ.isEmpty()) {
    				AdProviderEntry entry = adProviderQ.poll();
    				r = entry.adProvider;
    			}
    		}
    		return r;
    	}
    	
    	boolean queueEmpty() {
    		synchronized(adProviderQ) {
    			return adProviderQ.isEmpty();
    		}
    	}
    	
    	class AdProviderEntry {
    		
    		AdProvider adProvider;
    		
    		AdProviderEntry(AdProvider adProvider) {
    			this.adProvider = adProvider;
    		}
    		
        	@Override
        	public String toString() {
        		return adProvider.getName() + ", w = " + adProvider.getWidth();
        	}
    	}
    	
    	/**
    	 * Walks the snapshot in order and stops once one provider has loaded into the queue.
    	 * aProductID counts each visible step from 1, skipped providers included. Each load runs
    	 * on a new thread while this thread waits on adLoadCond. The method returns at once when
    	 * the banner is expanded or ads are not visible.
    	 */
    	void queueAd() {
    		int aProductID = 0;
    		for(final AdProvider adProvider : getAdProviders()) {
    			if(!bannerExpanded && adsVisible()) {
    				aProductID++;
    				if(isCyclingAll() && lastAdProviders.contains(adProvider)) continue;
    				if(!adProvider.isEnabled()) {
    					new StringBuilder("Disabled: ").append(adProvider);
    					continue;
    				}				
    				new StringBuilder("Loading ").append(adProvider.getName(aProductID)).append(", w = ")
    						.append(adProvider.getWidth());
    				
    				long sinceLastLoad = System.currentTimeMillis() - adProvider.getLastLoadTime();
    				// From the second provider on, excluding offline ones: with a 30000 ms
    				// interval and a provider loaded 10000 ms ago, 20000 ms remain. If
    				// AD_SLEEP_BEFORE_NEXT_CYCLE is 5000, the thread sleeps 5 s and restarts with
    				// a fresh list; with 3000 ms remaining it falls through to the wait below.
    				if(!adProvider.isOffLine() && sinceLastLoad < AD_REFRESH_INTERVAL && aProductID > 1
    						&& AD_SLEEP_BEFORE_NEXT_CYCLE >= 0) {
    					long millisToSleep = AD_REFRESH_INTERVAL - sinceLastLoad;
    					if(millisToSleep > AD_SLEEP_BEFORE_NEXT_CYCLE) {
    						new StringBuilder("Recursing, millisToSleep = ").append(millisToSleep);
    						try {
    							Thread.sleep(AD_SLEEP_BEFORE_NEXT_CYCLE);
    						} catch (InterruptedException e) {/** So what! */}
    						queueAd();
    						return;
    					}
    				}
    				
    				adLoadLock.lock();
    				try {
     					// Waits out the rest of the interval on sleepCond, so visibility changes
     					// and forced reloads wake it early; if ads are no longer visible, nothing
     					// is loaded.
     					if(!adProvider.isOffLine() && sinceLastLoad < AD_REFRESH_INTERVAL) {
     						long millisToSleep = AD_REFRESH_INTERVAL - sinceLastLoad;
    						sleepLock.lock();
    						try {
    							new StringBuilder("Sleeping on ").append(adProvider.getName(aProductID))
    									.append(" for ").append(millisToSleep);
    							sleepCond.await(millisToSleep, TimeUnit.MILLISECONDS);
    						} catch (InterruptedException e) {/** So What!*/}
    						finally {
    							sleepLock.unlock();
    						}
    						if(!adsVisible()) return;
    					}
    					final int fADProductID = aProductID;
    					// The loader blocks on adLoadLock until queueAd's await releases it, so
    					// its signal cannot come before the await. Every outcome, including each
    					// caught exception, signals.
    					Thread loader = new Thread() {
    						@Override
    						public void run() {
    							// Recorded before loading, so cycle-all mode also skips a provider
    							// whose load failed.
    							lastAdProviders.add(adProvider);
    							adProvider.setIndex(fADProductID);
    							adLoadLock.lock();
    							try {
    								adProvider.setup();
    								showMsg("Try ad " + adProvider.getName() + ", w = " + adProvider.getWidth());
    								adProvider.markStartLoading();
    								if(adProvider.requestFreshAd()) {
    									new StringBuilder("Loaded ").append(adProvider.getName()).append(", w = ")
    											.append(adProvider.getWidth());
    									showMsg("Loaded ad " + adProvider.getName() + ", w = " + adProvider.getWidth());
    									adProvider.markLoadedOK();
    									addToQ(adProvider);
    								}else {
    									new StringBuilder("Failed ").append(adProvider.getName()).append(", w = ")
    											.append(adProvider.getWidth());
    									showMsg("Failed ad " + adProvider.getName() + ", w = " + adProvider.getWidth());
    									adProvider.markLoadFailed();
    									adProvider.adFailed();
    								}
    								adLoadCond.signal();
    							} catch (MissingAdProviderIdException e) {
    								String msg = "Missing ID for provider: " + adProvider.getName();
    								new StringBuilder("queueAd(): ").append(msg);
    								showMsg(msg);
    								adLoadCond.signal();
    							} catch(AgeGateNotPassedException pEx){
    								adLoadCond.signal();
    							} catch (Exception pEx) {
    								adLoadCond.signal();
    							} finally {
    								adLoadLock.unlock();
    							}
    						}
    					};

    					loader.start();
    					try {
    						adLoadCond.await();
    					} catch (InterruptedException e) {/** So what*/}
    				// An empty queue means the attempt failed and the next provider is tried;
    				// otherwise one ad is queued and the walk ends.
    				if(queueEmpty()) {
    					continue;
    				}
    				break;
    				
    				} finally {
    					adLoadLock.unlock();
    				}
    			} else {
    				return;
    			}
    		}
    	}
    	
    	/**
    	 * Rechecks after every wake, because any visibility change or forced reload signals the
    	 * same condition.
    	 */
    	void sleepUntilVisible() {
    		sleepLock.lock();
            try {
            	while(!adsVisible()) {
            		new StringBuilder("++ nResumed = ").append(nResumed);
            		new StringBuilder("++ isHidden = ").append(isHidden);
            		sleepCond.await();
            		new StringBuilder("-- nResumed = ").append(nResumed);
            		new StringBuilder("-- isHidden = ").append(isHidden);
            	}
            } catch (InterruptedException e) {/** So What! */
            }finally {
            	sleepLock.unlock();
            }
    	}
    	
    	/**
    	 * A force request raised before this sleep began is cleared, so only one made during the
    	 * sleep ends it early. Otherwise the wait continues for the time left: with timeTo 30000
    	 * and a plain wake at 12000, it waits 18000 more. A timeTo of zero or less returns at
    	 * once.
    	 */
    	void sleepUntilIntervalExpires(long timeTo) {
    		sleepLock.lock();
    		try {
    			long startTime = System.currentTimeMillis();
    			if(forceLoadNewAd) {
    				forceLoadNewAd = false;
    			}
    			while(true) {
    				if(forceLoadNewAd) {
    					forceLoadNewAd = false;
    					break;
    				}
    				long dt = System.currentTimeMillis() - startTime;
    				if(dt >= timeTo) {
    					break;
    				}
    				sleepCond.await(timeTo - dt, TimeUnit.MILLISECONDS);
    			}
    		} catch (InterruptedException e) {
    		}finally {
    			sleepLock.unlock();
    		}
    	}
    	
	    /**
	     * After a pass with no ad, lastAdProviders is reset while ads are visible. In cycle-all
	     * mode, with the banner not expanded, the next pass starts without the 5 s sleep. A shown
	     * ad stays for the initial or next interval when online and not offline, and otherwise for
	     * 5 s.
	     */
	    @Override
	    public void run() {
	    	
	        while (true) {
	        	
	        	sleepUntilVisible();
	        	nCycle++;
        		if(queueEmpty()) {
        			queueAd();
        		}
        		new StringBuilder("Q = ").append(adProviderQ);
        		AdProvider adProvider = retrieveFromQ();
        		if(adProvider == null){

        			if(adsVisible() && !bannerExpanded) {

        				lastAdProviders.clear();

        			}

        			if(!isCyclingAll() || bannerExpanded) {
        				sleepUntilIntervalExpires(NO_WORKING_AD_PROVIDER_REFRESH_INTERVAL);
        			}

        			continue;
        		}
        			                	
                if (currAdProvider != null) {
                    currAdProvider.onHide(adProvider);
                }
                
         		adProvider.onShow();
                adProvider.spendShowQuota();
                currAdProvider = adProvider;
                adjustAdLabel(currAdProvider);

                long millisToSleep = NO_WORKING_AD_PROVIDER_REFRESH_INTERVAL;
            	if(isOnLine() && !currAdProvider.isOffLine()) {
            		new StringBuilder("initialCall = ").append(initialCall);
            		millisToSleep = initialCall ? AD_INITIAL_LOAD_INTERVAL : AD_NEXT_LOAD_INTERVAL;
            	}
            	sleepUntilIntervalExpires( millisToSleep );

	        }
	    }

    }
    
    
    /**
     * A provider that invalidates on pause sets the force flag, which also wakes the roller; with
     * ads not visible it then waits in sleepUntilVisible. Stats are stored after the lock is
     * released.
     */
    public void onPause() {
    	sleepLock.lock();
    	try {
    		--nResumed;
    		if(currAdProvider != null) {
    			if(currAdProvider.invalidateOnPause()) {
    				forceLoadNewAd();
    			}
    		}
    	}finally {
    		sleepLock.unlock();
    	}
        storeAdStats();
    }

    
    /**
     * Starting from here lets the first resume launch the roller even when the callback did not
     * start ads at setup, provided adProviders exists.
     */
    public void onResume() {
    	sleepLock.lock();
    	try {
    		++nResumed;
    		sleepCond.signal();
    	}finally {
    		sleepLock.unlock();
    	}
    	
    	adManagerCallback.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
                if (adRefresher == null) {
                	start();
                }
			}
		});        
        

    }

    public boolean runAdsInTestMode() {
        return adManagerCallback.getPreferences().getBoolean("adsInTestMode", false);
    }
    
	/**
	 * Takes effect when the roller is in sleepUntilIntervalExpires; signal wakes one waiting
	 * thread.
	 */
	public void forceLoadNewAd(){
    	sleepLock.lock();
    	try {
    		forceLoadNewAd = true;
    		sleepCond.signal();
    	}finally {
    		sleepLock.unlock();
    	}
    }

	 public void adClicked() {
	     forceLoadNewAd();
	 }	


    public boolean useCMAds() {
        return jsonResponse == null ? false : jsonResponse.cmads;
    }

	/**
	 * Written without a lock and read by the roller thread.
	 */
	void bannerExpanded() {
		bannerExpanded = true;
	}

	void bannerCollapsed() {
		bannerExpanded = false;
	}

    /**
     * This method will accept an event tracker, defined by user implementation
     * of <code>EventTracker </code> interface.
     *
     * @param eventTracker - user implemented interface for event tracking
     */
    public void setEventTracker(EventTracker eventTracker) {
        this.eventTracker = eventTracker;
    }

    /**
     * This will log an event if the user has set his own implemented tracker.
     *
     * @param category - category of event
     * @param action   - action of event
     */
    public void logEvent(String category, String action, String... params) {
        if (eventTracker != null) {
            eventTracker.logEvent(category, action, params);
        }
    }
    
    
    /**
     * Must not run on the UI thread. The worker blocks on the lock until the caller's await
     * releases it, so its signal cannot be lost. On failure the fields keep their defaults, and a
     * repairable error also sets canUse to false. Static synchronization lets one lookup run at a
     * time.
     */
    public static synchronized O7AdInfo getAdInfo(final Context ctx) {
    	Util.ensureNotUiThread();
        O7AdInfo o7AdInfo = new O7AdInfo();
 
		final O7AdInfo fO7AdInfo = o7AdInfo;
        final Lock lock = new ReentrantLock();
		final Condition cond = lock.newCondition();

		lock.lock();
		try {
			Thread adInfoThread = new Thread() {
				@Override
				public void run() {
					lock.lock();
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient
								.getAdvertisingIdInfo(ctx);
						if (adInfo != null) {
							fO7AdInfo.ID = adInfo.getId();
							fO7AdInfo.isLAT = adInfo
									.isLimitAdTrackingEnabled();

							new StringBuilder("o7AdInfo = ").append(fO7AdInfo);
						}
					} catch (IOException e) {
						/** Unrecoverable error connecting to Google Play services. */
					}catch (GooglePlayServicesRepairableException pEx) {
						/**
						 * Encountered a recoverable error connecting to
						 * Google Play services.
						 */
						fO7AdInfo.canUse = false;
					} catch (GooglePlayServicesNotAvailableException pEx) {
						/** Google Play services is not available entirely */
					} finally {
						cond.signal();
						lock.unlock();
					}
				}

			};

			adInfoThread.start();
			try {
				cond.await();
			} catch (InterruptedException e) {
				/** So What! */
			}

		} finally {
			lock.unlock();
		}
        return o7AdInfo;
    }

    public static void fitHeight(boolean fit) {
    }

    /**
     * Re-sizes the container for the given parent width; the height it receives is passed along.
     */
    public void onLayout(int width, int height) {
        setupAdContainer(width, height);
    }

    public static void setAgeGateState(Activity activity, int state) {
        SharedPreferences prefs = activity.getSharedPreferences("com.ixtenix.agegate", 0);
        new StringBuilder("setAgeGateState 010 = ").append(state);
        // A cancelled age gate does not overwrite an earlier answer
        if(state != prefs.getInt("ageGateResponse", AGE_GATE_NEVER_USED)
                && (state != AGE_GATE_CANCELLED || prefs.getInt("ageGateResponse", AGE_GATE_NEVER_USED) == AGE_GATE_NEVER_USED)) {
            // Reached for example when NEVER_USED changes to CANCELLED, or PASSED changes to
            // FAILED; commit writes synchronously. A FAILED answer also forces new banner and
            // interstitial loads.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("ageGateResponse", state);
            editor.commit();
            if(adManagerCallback != null && adManagerCallback.getAdManager() != null && state == AGE_GATE_FAILED) {
                adManagerCallback.getAdManager().forceLoadNewAd();
                if(adManagerCallback.getInterstitial() != null) {
                    adManagerCallback.getInterstitial().ageGateForceLoadNewAd();
                }
            }
        }
    }

    public void setAgeGateState(int state) {
        setAgeGateState(adManagerCallback.getActivity(), state);
    }

    public static int getAgeGateState(Activity activity) {
        // Returns AGE_GATE_NEVER_USED when no answer has been stored.
        return activity.getSharedPreferences("com.ixtenix.agegate", 0).getInt("ageGateResponse", AGE_GATE_NEVER_USED);
    }

    public static int getAgeGateState() {
        return getAgeGateState(adManagerCallback.getActivity());
    }

    /**
     * Creates a provider from a class name through a constructor taking an AdManager; any
     * exception, such as a missing class or constructor or a failing construction, gives null.
     */
    private final class AdProviderLoader {
		final AdProvider loadAdProvider(String canonicalClassName) {
	        AdProvider adProvider = null;

	        try{
	           Class<?>        w     = Class.forName(canonicalClassName);
	           Constructor<?>  ctor  = w.getConstructor(AdManager.class);
	           adProvider            = (AdProvider) ctor.newInstance(this);
	      
	        }catch (Exception e) {/** So What! */}

		    return adProvider;

		  }
    }

    /**
     * Maps a provider name to samples indexed by [status 0..3][0 fast net, 1 slow net]. The first
     * NoFill on a fast connection for provider P stores dt in data.get(P)[1][0][0]. Samples are
     * kept only when gatherAdStats is on and the device is online.
     */
    static class AdStats implements NonObfuscatable {
    	static final int SUCCESS_LOADED = 0;
    	static final int SUCCESS_NO_FILL = 1;
    	static final int FAILED_TIMEOUT = 2;
    	static final int FAILED_OTHER = 3;
    	private static final int MAX_DATA_POINTS = 500;
    	final static String[] statusName = new String[] {
    			"Loaded", "NoFill", "TimeOut", "Error"
    	};
    	
    	public Map<String, long[][][]> data = new HashMap<String, long[][][]>();
    	synchronized void updateStats(String providerName, int status, long dt) {
    		if(adManagerCallback.getAdManager().jsonResponse != null 
    				&& adManagerCallback.getAdManager().jsonResponse.gatherAdStats
    				&& Util.isOnline(adManagerCallback.getActivity())) {
    			long[][][] stats = data.get(providerName);
    			if(stats == null) {
    				// Starts with empty sample arrays for four statuses times two network speeds.
    				stats = new long[4][2][0];
    				data.put(providerName, stats);
    			}
    			int networkSpeed = Connectivity.isFastConnection(adManagerCallback.getActivity()) ? 
    					0 : 1;
    			// Each array grows by one per sample through a copy; once it holds 500, further
    			// samples are dropped.
    			if(stats[status][networkSpeed].length < MAX_DATA_POINTS) {
    				long[] tmp = new long[stats[status][networkSpeed].length + 1];
    				System.arraycopy(stats[status][networkSpeed], 0, tmp, 0, stats[status][networkSpeed].length);
    				stats[status][networkSpeed] = tmp;
    				stats[status][networkSpeed][stats[status][networkSpeed].length - 1] = dt;
        			new StringBuilder("updateStats = ").append(providerName).append(", status = ")
        					.append(statusName[status]).append(", dt = ").append(dt);
        			new StringBuilder("data = ").append(this);
    			}
    		}
    	}
    	
    	
    	
    	@Override
    	synchronized public String toString() {
    		StringBuilder result = new StringBuilder();
    		result.append("\n").append("[");
    		for(String providerName : data.keySet()) {
    			result.append("\n").append("\t").append(providerName).append(" [");
    			long[][][] stats = data.get(providerName);
    			if(stats == null) continue;
    			for(int statusIndex = 0 ; statusIndex < stats.length ; statusIndex++) {
    				long[][] statusStats = stats[statusIndex];
    				result.append("[").append(statusName[statusIndex]).append("=[");
    				result.append("fastNet").append(":(");
    				for(long dt : statusStats[0]) {
    					result.append(""+dt).append(",");
    				}
    				result.append(")");
    				result.append(",");
    				result.append("slowNet").append(":(");
    				for(long dt : statusStats[1]) {
    					result.append(""+dt).append(",");
    				}
    				result.append(")");
    				result.append("]");
    				result.append("]");
    			}
    			result.append("]");
    		}
    		result.append("\n").append("]");

    		return result.toString();
    	}

    }
    
    private void loadAdStats() {
    	synchronized(adStatsMonitor) {
    		// A fresh empty object is set first, so a failed read still leaves a usable AdStats.
    		this.adStats = new AdStats();
        	try {
    			this.adStats = Util.readData(adManagerCallback.getActivity(), AD_STATS_FILE_NAME, AdStats.class);
    		} catch (IOException e) {/** So what!*/}
    	}
    }

    /**
     * Called from onPause, so statistics are written on every pause.
     */
    private void storeAdStats() {
    	synchronized (adStatsMonitor) {
    		try {
    			Util.ObjToJSON(adManagerCallback.getActivity(), AD_STATS_FILE_NAME, this.adStats);
    		} catch (IOException e) {/** So what!*/}
    	}
    }
    
 
    /**
     * Takes adStatsMonitor before the AdStats monitor, the same order used wherever both are held.
     */
    public void updateStats(String providerName, int status, long dt) {
    	synchronized(adStatsMonitor) {
    		adStats.updateStats(providerName, status, dt);
    	}
    }
    
    public float getDPI() {
        Display d     = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        return dm.density;    	
    }
    
    public int getScreenWidth() {
        Display d     = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        return dm.widthPixels;
    }
    
    /**
     * The LP values are truncated: 1080 px at density 2.625 is 411.4, giving 411.
     */
    public int getScreenWidthLP() {
        Display d     = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        return (int) (dm.widthPixels/dm.density);
    }
    
    public int getScreenHeight() {
        Display d     = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        return dm.heightPixels;
    }

    public int getScreenHeightLP() {
        Display d     = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        return (int)(dm.heightPixels/dm.density);
    }

    /**
     * A provider's fingerprint is its index here plus one, so reordering the array changes every
     * fingerprint after the change. The entry at index 17 gets 18, binary 10010, drawn as five
     * bars.
     */
    public static String[] bannerFingerPrints = new String[]{
    																 AD_PROVIDER_ADMOB,
																	 AD_PROVIDER_INMOBI,
																	 AD_PROVIDER_MILLENIAL_MEDIA,
																	 AD_PROVIDER_MILLENNIAL_MEDIA_PREMIUM,
																	 AD_PROVIDER_O7OFFLINE,
																	 AD_PROVIDER_OUTFIT7,
																	 AD_PROVIDER_MOPUB,
																	 AD_PROVIDER_NEXAGE,
																	 AD_PROVIDER_NEXAGE_RTB,
																	 AD_PROVIDER_FB,
																	 AD_PROVIDER_ADX,
    																 "s2s:adjapon",
       																 "s2s:adsyolo",
       																 "s2s:dmg",
       																 "s2s:lifestreet",
       																 "s2s:nasmedia",
       																 "s2s:pml",
       																 "s2s:smaato",
       																 "s2s:tapsense",
       																 "s2s:todacell",
       																 "s2s:vserv",
       																 "s2s:wapstart"
    																 };

    
    static int getFingerPrint(String providerName) {
    	return getFingerPrint(providerName, bannerFingerPrints);
    }
    /**
     * Matching ignores case. A null name returns 0, while a non-null name not in the array throws
     * RuntimeException.
     */
    public static int getFingerPrint(String providerName, String[] bannerFingerPrints) {
    	int fp = 0;
    	new StringBuilder("name = ").append(providerName);
    	if(providerName != null) {
    		for(int i = 0 ; i < bannerFingerPrints.length ; i++) {
    			if(bannerFingerPrints[i].toLowerCase(Locale.US).equals(providerName.toLowerCase(Locale.US))) {
    				fp = i + 1;
    				new StringBuilder("fp = ").append(fp);
    				break;
    			}
    		}
    		if(fp == 0) throw new RuntimeException("No fingerprint for " + providerName);
    	}
    	
    	return fp;
    }

    
    /**
     * False before any config has been loaded; true when the callback ignores the interval or in
     * debug mode. Otherwise both delays must have passed. With a 30 s start delay and a 300 s
     * timespan, a full-page ad shown at T blocks the next one until after T+300 s: at T+200 s the
     * answer is false, with 100 s to go.
     */
    public boolean canShowFullPageAd() {
    	synchronized (showFullPageAdMonitor) {
            if(jsonResponse == null){
                return false;
            }
            else if(adManagerCallback.ignoreInterstitialLoadInterval()){
		return true;
            }else {
                if(adManagerCallback.isInDebugMode()){
                    return true;
                }
            	Activity a = adManagerCallback.getActivity();
        		long lastFPA = Math.max(Premium.getLastAdShown(a), 
        				Math.max(Interstitial.getLastAdShown(a), 
                        O7InterstitialViewHelper.getLastAdShown(a)));
        		long now = System.currentTimeMillis();
        		long timespanMillis = 1000L*jsonResponse.adFullScreenTimespan;
            	boolean atLeastCall = now > APP_START_TIME + 1000L*jsonResponse.ad.adDelayFirstInterstitialCallSec;
            	boolean showIt = !atLeastCall ? false : (now > lastFPA + timespanMillis);
        		new StringBuilder().append(showIt);
        		if(!showIt){
        			new StringBuilder("ETA: ").append((lastFPA + timespanMillis - now)/1000).append(" s");
                }
                    return showIt;
            }

   	}
   	}


    /**
     * new Handler() binds to the calling thread's looper, so this must run on a thread with one.
     * After 3 s, an interstitial counts as shown only if an onActivityStarted callback was
     * recorded; if not, the callback hears about it on the UI thread.
     */
    public void checkIfInterstitialWillBeShown(final String interstitialName){
        final ActivityCallbacks mCallbacks = ActivityCallbacks.create();
        new StringBuilder("Checking if interstitial: ").append(interstitialName).append(", was shown");

        ActivityCallbacks.register(getActivity(), mCallbacks);

        Handler pHandler = new Handler();
        pHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				ActivityCallbacks.unregister(getActivity(), mCallbacks);
				boolean interstitialShown = mCallbacks.calledCallbacks.contains("onActivityStarted");
				new StringBuilder("Interstitial was shown: ").append(interstitialShown);
				if(interstitialShown == false && unityAdManagerCallback != null) {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
                            unityAdManagerCallback.interstitialWasNotShown();
						}
					});
				}
			}
		}, 3000L);
    }

    @Deprecated
    public boolean canUseTwitter() {
        return canUseOver13AdPositions();
    }

    /**
     * Requires a passed age gate and ad tracking not disabled through either the preference or the
     * static flag.
     */
    public static boolean canUseOver13AdPositions() {
        return getAgeGateState() == AGE_GATE_PASSED && !isAdTrackingDisabled();
    }

    
    private static boolean adTrackingDisabled;
    public static void setAdTrackingDisabled(boolean disabled) {
    	adTrackingDisabled = disabled;
    }
    
    public static boolean getAdTrackingDisabled(){
    	return adTrackingDisabled;
    }

    /**
     * True if the "adTrackingDisabled" preference or the static flag set through
     * setAdTrackingDisabled is on.
     */
    public static boolean isAdTrackingDisabled() {
        return adManagerCallback.getPreferences().getBoolean("adTrackingDisabled", false) || 
        	   BaseAdManager.getAdTrackingDisabled();
    }

    /**
     * Nested aliases for the AdInterfaces and AdParams types.
     */
    public interface AdManagerCallback extends AdInterfaces.AdManagerCallback{}
    public static interface Parameters extends AdParams{}
    public static interface OnBackPressedListener extends AdInterfaces.OnBackPressedListener{}
    public static interface OnWindowFocusChangedListener extends AdInterfaces.OnWindowFocusChangedListener{}
    public static interface FindContentIntercept extends AdInterfaces.FindContentIntercept{}
    public static interface StartActivityIntercept extends AdInterfaces.StartActivityIntercept{}


    /**
     * Default config used when nothing is stored. The constructor adds one weight of 100, so with
     * one provider that provider gets the full weight. Field defaults copy the static timings
     * current at creation time.
     */
    public static class JSONResponse implements NonObfuscatable {
        
        public JSONResponse() {
            adProviderWeights.add(100);
        }
        public int  adRefreshInterval = (int)(AD_REFRESH_INTERVAL/1000);
        public int  adLoadTimeout     = (int)(FIXED_AD_REFRESH_TIMEOUT/1000);
        public boolean adLabel;
        public List<Integer> adProviderWeights = new ArrayList<Integer>();
        public List<String>   adProviderPriority = new ArrayList<String>();
        public int    adParallelRequests = 1;
        /**
         * Given in seconds; setup multiplies it by 1000 once per loaded object.
         */
        public int adParallelWaitTime = 5;
        /**
         * Seconds that must pass after the last full-page ad before canShowFullPageAd allows
         * another.
         */
        public long  adFullScreenTimespan = 300;
        public Ad ad = new Ad();
      public boolean gatherAdStats;
      public boolean cmads;

    	public static class Ad implements NonObfuscatable {
        	public int adMinimalShowDuration = (int) (AD_MINIMAL_SHOW_DURATION_MILLIS / 1000);
        	public int adNextLoadInterval = -1;
        	public int adInitialLoadInterval = -1;
        	public List<String> adSkipInitially = new ArrayList<String>();
            public boolean adUseMoPubFailOverURL = true;
        	public int sleepBeforeNextCycle = -1;
        	public List<String> s2sTemplateURLs = new ArrayList<String>();
        	public boolean s2sUseBuiltInBrowser = true;
        	public boolean s2sDisableDownloadManager = false;
        	public boolean useBannerFingerPrinting = false;
        	public long   adDelayFirstInterstitialCallSec = 30;
        	
        	/**
        	 * Read from the short JSON keys "bLTS" and "iLTS"; -1 means fall back as setup
        	 * describes.
        	 */
        	@JsonProperty("bLTS")
        	public int bannerLoadTimeoutSeconds = -1;
        	@JsonProperty("iLTS")
        	public int interstitialLoadTimeoutSeconds = -1;
        }

	}
    
    /**
     * Only affects setupAdProviders and start calls made after it.
     */
    protected void setInitAdsWithoutGrid(boolean value){
    	mInitAdsWithoutGrid = value;
    }
  }

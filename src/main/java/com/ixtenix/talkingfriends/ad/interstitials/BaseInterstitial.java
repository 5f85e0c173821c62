/*
 * Selects, fetches and shows full-screen interstitial ads by cycling through a list of registered
 * provider objects until one loads. The list comes from a locally stored JSON config, a manual
 * choice kept in preferences, or the built-in server-to-server list in debug mode. fetchAd starts
 * a background thread whose loop hands each provider a fresh instance and blocks in BaseAd.loadAd
 * until that instance reports success, failure or a timeout. The first instance to report success
 * becomes currAdProvider under adLock. showAd displays it and clears it, and counters and
 * timestamps decide when the next fetch may start.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.S2SInterstitial;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The static flag and provider map are shared by every instance. Per-instance state tracks the
 * current ad, the fetch loop and the show counter.
 */
public abstract class BaseInterstitial implements NonObfuscatable, EventListener {
	private static final String TAG = "BaseInterstitial";

	/**
	 * Minimum gap in milliseconds between the last shown interstitial and a new fetch;
	 * fetchInterstitial returns early inside this window.
	 */
	private static final long MIN_TIME_SINCE_LAST_SHOWN_MILLIS = 1000;

	/**
	 * Pause between two passes over the provider list when no provider loaded; 10 s gives 10000 ms
	 * of sleep.
	 */
	private static final long SLEEP_BETWEEN_CYCLES_SECONDS = 10;

	/**
	 * Global switch read by nearly every public method; once disable() clears it, constructors
	 * skip setup and fetch/show calls do nothing.
	 */
	public static boolean haveInterstitials = true;
	/**
	 * Keyed by lower-cased provider name; holds one template object per provider, and fetches load
	 * a newInstance() copy rather than the template itself.
	 */
	public static final Map<String, Ads> adProviders = new HashMap<String, Ads>();
	/**
	 * Set by BaseAd.adLoaded and cleared by resetCurrAdProvider; reads and writes that matter go
	 * through adLock.
	 */
	private Ads currAdProvider = null;
	private Lock adLock = new ReentrantLock();
	/**
	 * Time the current ad was shown, used to compute click and close durations in BaseAd.
	 */
	private long shownTime;

	public BaseAdManager.AdManagerCallback getAdManagerCallback() {
		return adManagerCallback;
	}
	
	/**
	 * Time the last successful load started; 0 until the first load, so the first fetch always
	 * counts as past the caching window.
	 */
	private long lastFetchTime;
	/**
	 * Incremented by stopFetching; a fetch loop started with a smaller requestID sees it grew and
	 * exits.
	 */
	private int nStopFetching;
	private long lastShownTime;
	/**
	 * Mirrors the activity lifecycle; a false value makes the fetch loop stop at its next check.
	 */
	private boolean isResumed;
	
	public BaseAdManager.AdManagerCallback adManagerCallback;

	/**
	 * Passed to AdManager.getFingerPrint by getFingerPrint; the order of entries is kept as given.
	 */
	private static String [] fullPageFingerPrints = {
        "s2s:adsyolo",
        "s2s:applovin",
		"s2s:dmg",
		"s2s:lifestreet",
        "s2s:loopme",
		"s2s:nasmedia",
		"s2s:smaato",
		"s2s:tapsense",
		"s2s:todacell",
        "s2s:vserv",
        "s2s:wapstart",
	};

	/**
	 * Main-thread handler used to start provider fetches and debug toasts from the background
	 * fetch thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Single reused toast, so a new debug message replaces the text of the previous one instead of
     * stacking.
     */
    private Toast toast;
    private boolean ignoreOnePerSessionRule;
	
	/**
	 * Show counter: fetchInterstitial sets it to 0 when an ad loads and refuses to fetch while it
	 * is 0; showInterstitial increments it and resetShownFlag sets it back to 1.
	 */
	private int nShown = 1;
	/**
	 * Failure kind from the last adFailed call, read when the load-failed event is logged: 1 no
	 * fill, 2 timeout, 3 error.
	 */
	private int failedType;
    public  boolean fake;
	
	/**
	 * Affects every instance, including ones already built, because the flag is static.
	 */
	public static void disable() {
		haveInterstitials = false;
	}

	/**
	 * The callback must be set first, because measureWidth reads the activity through it. The
	 * instance then registers itself with the ad manager and listens for event -13, which onEvent
	 * turns into onNewIntent.
	 */
	public BaseInterstitial(BaseAdManager.AdManagerCallback adManagerCallback) {
		if (haveInterstitials) {
			this.adManagerCallback = adManagerCallback;
			measureWidth();
			setupProviders();
			adManagerCallback.getAdManager().setInterstitial(this);
			EventBus.getInstance().addListener(-13, this);
		}
	}
	
	private void measureWidth(){
		WindowManager wm = adManagerCallback.getActivity().getWindowManager();
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// Converts pixel width to density-independent units, for example 1080 px at density 2.625
		// gives 411.43, rounded to 411.
		adWidthLP = Math.round(displayMetrics.widthPixels / displayMetrics.density);
    }
	
	/**
	 * Builds an instance without a callback. It only registers the provider templates and marks
	 * itself fake.
	 */
	public BaseInterstitial() {
		if (haveInterstitials) {
            fake = true;
			setupProviders();
		}
	}

	/**
	 * Clearing isResumed ends any running fetch loop at its next check; the pause is also
	 * forwarded to the current provider when it is a BaseAd.
	 */
	public void onPause(Activity activity) {
		if (haveInterstitials) {
			isResumed = false;
            if (currAdProvider != null && currAdProvider instanceof BaseAd)
                ((BaseAd) currAdProvider).onPause();
		}
	}

	/**
	 * Setting isResumed is required before a fetch can make progress, since the fetch loop breaks
	 * at once while it is false.
	 */
	public void onResume(Activity activity) {
		if (haveInterstitials) {
			isResumed = true;
            if (currAdProvider != null && currAdProvider instanceof BaseAd)
                ((BaseAd) currAdProvider).onResume();
		}
	}

	public void onStart(Activity activity) {
		if (haveInterstitials) {
		}
	}

	public void onStop(Activity activity) {
		if (haveInterstitials) {
		}
	}

	public void onDestroy(Activity activity) {
		if (haveInterstitials) {
		}
	}

	public void onNewIntent() {
		if (haveInterstitials) {
		}
	}

	/**
	 * Only event -13 is handled; any other id is ignored.
	 */
	public void onEvent(int eventId, Object eventObject) {
		switch (eventId) {
		case -13:
			onNewIntent();
			break;
		}
	}
	
	public static Map<String, Ads> getAdProviderList(){
		return adProviders;
	}
	
	/**
	 * Registers the built-in placeholder provider; server-to-server providers are added later by
	 * setupS2S during a fetch.
	 */
	public void setupProviders(){
		adProviders.put("nointerstitial", new NoInterstitialAds());
	}
	
	/**
	 * The name is normalised and lower-cased the same way as map keys. An unknown name throws
	 * IllegalArgumentException instead of being ignored.
	 */
	public void disableProvider(String name){
        String normalisedName = AdManager.normaliseProvider(name);
        Ads provider = adProviders.get(normalisedName.toLowerCase(Locale.US));
        if (provider == null)
            throw new IllegalArgumentException(name + " does not exist.");
        else
            provider.disable();
	}
	

    @Deprecated
	public static List <String> s2sProviders;
    /**
     * Built-in server-to-server entries. getAvailableProviders lists them, and in debug mode
     * fetchInterstitial merges them into the provider list.
     */
    private static List<String> _s2sProviders = new ArrayList<String>(Arrays.asList(
        "s2s:inmobi:2:{ }",
        "s2s:inmobi_13plus:2:{ }",
        "s2s:loopme:5:{ }",
        "s2s:nasmedia:3:{ }",
        "s2s:smaato:12:{ }",
        "s2s:smaato_2nd:12:{ }",
        "s2s:smaato_clip:4:{ }",
        "s2s:smaato_rectangle:13:{ }",
        "s2s:tapsense:8:{ }",
        "s2s:taptica:4:{ }",
        "s2s:vserv:4:{ }",
        "s2s:superawesome_clip:3:{ }",
        "s2s:tremor_clip:4:{ }",
        "s2s:ironsource_clip:9:{ }",
        "s2s:thirdpresence_clip:3:{ }",
        "s2s:inneractive_clip:3:{ }",
        "s2s:inneractive:3:{ }",
        "s2s:cheetah:1:{ }",
        "s2s:mytarget:1:{ }"
    ));
	/**
	 * Class names of providers already tried, persisted under "interstitial.lastAdProviders" so
	 * the "All available" mode rotates across fetches; it is cleared after each full pass.
	 */
	private static Set <String> lastAdProviders;
	
	/**
	 * Builds the menu of selectable providers: registered keys plus "s2s:type" names parsed from
	 * the built-in list. Entries that do not parse to at least two fields are dropped.
	 */
	public static String[] getAvailableProviders() {
		Set <String> availableProviders = adProviders.keySet();
		
		Set <String> set = new HashSet<String>(availableProviders);
				
        for (String providerWithArgs : _s2sProviders) {
			String [] args = AdManager.parseS2SName(providerWithArgs);
            if (args != null && args.length >= 2)
                set.add(args[0] + ":" + args[1]);
		}
		
		List <String> l = new LinkedList<String>(set);

		// Orders NoInterstitial first, then names not starting with "s2s", then s2s names, each
		// group compared case-insensitively.
		Collections.sort(l, new Comparator<String>() {
			public int compare(String lhs, String rhs) {
				if (lhs.equalsIgnoreCase("NoInterstitial")) {
					return -1;
				}
				if (rhs.equalsIgnoreCase("NoInterstitial")) {
					return 1;
				}
				
				if (lhs.startsWith("s2s") && !rhs.startsWith("s2s")) {
					return 1;
				}
				if (!lhs.startsWith("s2s") && rhs.startsWith("s2s")) {
					return -1;
				}
				
				return lhs.compareToIgnoreCase(rhs);
			}
        });
		// Both special modes go to the top; inserting "Grid defined" at index 0 last leaves the
		// order "Grid defined", "All available", then the sorted names.
		l.add(0, "All available");
		l.add(0, "Grid defined");
        // Two fixed names are taken out of the result whether or not they were present.
        l.remove("millenialmedia");
        l.remove("millenialmedia-premium");
		return l.toArray(new String[0]);
	}
	
	/**
	 * Registers one provider per parsed entry, keyed by its lower-cased "s2s:type" name. An entry
	 * that fails to parse is skipped, and re-registering a key replaces the earlier object.
	 */
	private void setupS2S(List <String> s2sProviders) {
		if (s2sProviders != null) {
			for (String s2sProvider : s2sProviders) {
				String [] args = AdManager.parseS2SName(s2sProvider);
				if (args != null) {
					// The first two parsed fields form the key; fields 1 to 3 go to
					// newS2SInterstitial as type, gridId and scene.
					adProviders.put((args[0] + ":" + args[1]).toLowerCase(Locale.US), newS2SInterstitial(args[1], args[2], args[3]));
				}
			}
		}
	}
	
	public boolean shouldIgnoreOnePerSessionRule() {
		return ignoreOnePerSessionRule;
	}


    /**
     * Applies the manual selection to the stored provider list and calls init() on each listed
     * provider already in adProviders; unknown names are skipped.
     */
    public void init() {
		if(haveInterstitials){
			JSONResponse jsonResponse = getJsonResponse();

            if (jsonResponse.fullPageAdProviders != null) {
                setFullPageAdProviders(jsonResponse, getManuallySelectedProvider());
                for (int i = 0; i < jsonResponse.fullPageAdProviders.size(); i++) {
                    String providerName = AdManager.normaliseProvider(jsonResponse.fullPageAdProviders.get(i));

                    Ads adProvider = adProviders.get(providerName.toLowerCase(Locale.US));
                    if (adProvider == null) {
                        continue;
                    }

                    adProvider.init();
                }
            }
        }
    }

	private void logWithScene(String event, String scene) {
		logWithDurationAndScene(event, null, -1, 0, scene);
	}
	
	/**
	 * Builds a flat key/value array for the ad manager: p1 carrier (only when non-empty), p2
	 * provider, p3 duration for loaded, load-failed, clicked and closed, p4 index, p5 failure kind
	 * for load-failed. For example, "loaded" becomes "interstitial-loaded" and gets p3. The scene
	 * only reaches the debug log.
	 */
	private void logWithDurationAndScene(String event, String provider, int index, long duration, String scene) {
		event = "interstitial-"+event;

		List <String> params = new ArrayList<String>();
		String carrier = AdProviderBase.getCarrier();
    	if(carrier.length() > 0){
    		params.add("p1");
    		params.add(carrier);
    	}
        params.add("p2");
        params.add(provider);

        if ( "interstitial-loaded".equals(event) || "interstitial-load-failed".equals(event)
                || "interstitial-clicked".equals(event) || "interstitial-closed".equals(event)) {
            params.add("p3");
            params.add(String.valueOf(duration));
        }

        // Log index as parameter
        params.add("p4");
        params.add("" + index);

        // A failedType outside 1 to 3 adds the p5 key with no value, which shifts the pairs.
        if ("interstitial-load-failed".equals(event)) {
            params.add("p5");
            // 1 = no fill, 2 = timeout, 3 = error
            switch (failedType) {
                case 1:
                    params.add("no-fill");
                    break;

                case 2:
                    params.add("timeout");
                    break;

                case 3:
                    params.add("error");
                    break;
            }
        }
		
		adManagerCallback.getAdManager().logEvent(event, "ads", params.toArray(new String[0]));
		
		Log.d(TAG, "event = "+event);
		Log.d(TAG, "provider = "+provider);
		Log.d(TAG, "index = "+index);
		Log.d(TAG, "duration = "+duration);
		Log.d(TAG, "scene = "+scene);
	}

    public Ads getCurrAdProvider() {
        return currAdProvider;
    }

    /**
     * Taken under adLock so it cannot interleave with adLoaded claiming the slot or with
     * showInterstitial.
     */
    private void resetCurrAdProvider() {
        adLock.lock();
        try {
			currAdProvider = null;
		} finally {
			adLock.unlock();
		}
    }

	/**
	 * Screen width in density-independent units, set by measureWidth in the callback constructor.
	 */
	public int adWidthLP;

	//=========================================================================
	// Interstitial specific code

	private boolean fetchInProgress;
	
	/**
	 * Reads the stored config each call; when it is missing or unreadable, the JSONResponse
	 * default of 300 is returned.
	 */
	public long getAdFullScreenTimespan() {
		Activity activity = adManagerCallback.getActivity();
		JSONResponse jsonResponse = null;
		try {
			jsonResponse = Util.readData(activity, "jsonResponse", JSONResponse.class);
		} catch (IOException e) {
		}
		return jsonResponse == null ? new JSONResponse().adFullScreenTimespan : jsonResponse.adFullScreenTimespan;
	}
	
	/**
	 * True only when interstitials are enabled and the stored config's provider list contains the
	 * exact key checked below; any read failure gives false.
	 */
	public static boolean shouldUseO7Interstitials(Activity activity) {
		if(!haveInterstitials) {
			return false;
		}
		
		JSONResponse jsonResponse = null;
		try {
			jsonResponse = Util.readData(activity, "jsonResponse", JSONResponse.class);
		} catch (IOException e) {
		}
		if (jsonResponse == null) {
			return false;
		}
		if (jsonResponse.fullPageAdProviders == null) {
			return false;
		}
		return jsonResponse.fullPageAdProviders.contains("o7interstitial");
	}

	/**
	 * Setting the counter to 1 lets fetchInterstitial start a new load even though the last loaded
	 * ad was never shown.
	 */
	public void resetShownFlag() {
		Log.d(TAG, "resetShownFlag(): current nShown: "+nShown+", now setting nShown to 1");
		nShown = 1;
	}
	
	/**
	 * A type ending in "_clip" has those 5 characters removed and gets a clip variant, for example
	 * "foo_clip" becomes type "foo". Both variants take this object cast to Interstitial.
	 */
	private BaseAd newS2SInterstitial(String type, String gridId, String scene) {
		if (type.endsWith("_clip")) {
			type = type.substring(0, type.length() - 5);
			return new S2SClipInterstitial((Interstitial) this, type, gridId, scene);
		} else {
			return new S2SInterstitial((Interstitial) this, type, gridId, scene);
		}
	}

	/**
	 * Runs on the thread started by fetchAd and is synchronized, so a second fetch waits until the
	 * first loop ends. requestID is the nStopFetching value captured at start, compared later to
	 * detect stopFetching.
	 */
	private synchronized void fetchInterstitial(int requestID, boolean ignoreOnePerSessionRule, String scene) {
		JSONResponse jsonResponse = getJsonResponse();
		long currentTimeMillis = System.currentTimeMillis();
		// With the default 120 s, a cached ad older than 120000 ms is expired and the show counter
		// reset, so a fresh load is allowed.
		if (currentTimeMillis - lastFetchTime > jsonResponse.ad.maxInterstitialCachingTimeSeconds*1000) {
			if(currAdProvider != null)
				currAdProvider.expire();
			resetShownFlag();
		}
		// Uses the persisted last-shown time, so the 1000 ms gap holds across instances.
		if (currentTimeMillis - getLastAdShown() < MIN_TIME_SINCE_LAST_SHOWN_MILLIS) {
			return;
		}
		// A loaded ad that was not yet shown blocks further fetching until it is shown or the
		// caching window runs out.
		if (nShown == 0) {
			return;
		}
		// Clears the slot before loading, so the first adLoaded of this fetch can claim it.
		resetCurrAdProvider();

        try {
            lastAdProviders = Util.readData(adManagerCallback.getActivity(), "interstitial.lastAdProviders", HashSet.class);
        } catch (IOException e) {
        }
        if (lastAdProviders == null) {
            lastAdProviders = new HashSet<String>();
        }

		// Debug mode bypasses the slow-connection rule.
		if (jsonResponse.dontShowFullPageAdsOnSlowConnection && !Connectivity.isFastConnection(adManagerCallback.getActivity()) && (!adManagerCallback.isInDebugMode())) {
			return;
		}

		// Stored before the permission checks, so it is updated even when this fetch returns
		// early.
		this.ignoreOnePerSessionRule = ignoreOnePerSessionRule;
		// Requires the callback's permission (or debug mode) and the ad manager's full-page
		// permission.
		if (!(adManagerCallback.canShowInterstitial() || adManagerCallback.isInDebugMode()) || !adManagerCallback.getAdManager().canShowFullPageAd()) {
			return;
		}

		// A non-null result replaces the provider list from the stored config.
		JSONResponse jsonResp = AdManager.usePeriodicAdsOverGridAds(adManagerCallback.getActivity(), JSONResponse.class);
		if (jsonResp != null) {
			jsonResponse.fullPageAdProviders = jsonResp.fullPageAdProviders;
		}		
		
		if (adManagerCallback.isInDebugMode()) {
			if(jsonResponse.fullPageAdProviders == null){
				jsonResponse.fullPageAdProviders = new ArrayList<String>();
			}
            AdManager.addOrReplaceProviders(_s2sProviders, jsonResponse.fullPageAdProviders);
		}

		// Must run before selection, so the server-to-server names in the list exist in
		// adProviders when the loop looks them up.
		setupS2S(jsonResponse.fullPageAdProviders);

		String adProviderToUse = getManuallySelectedProvider();
		setFullPageAdProviders(jsonResponse, adProviderToUse);

        // A negative adFullScreenTimespan or an empty list skips fetching entirely.
        if (jsonResponse.fullPageAdProviders != null
                && jsonResponse.fullPageAdProviders.size() != 0
                && jsonResponse.adFullScreenTimespan >= 0) {

			try {
				fetchInProgress = true;
				// Each pass tries providers in list order. The loop ends only when one loads, the
				// activity pauses, or stopFetching supersedes this request; otherwise it sleeps
				// and repeats.
				i: while (true) {
					if (!isResumed || nStopFetching > requestID) {
						break i;
					}
					// Going offline ends the pass early and falls through to the sleep.
					for (int i = 0; 
							i < jsonResponse.fullPageAdProviders.size()
							&& Util.isOnline(adManagerCallback.getActivity());
							i++) {
						if (!isResumed) {
							break i;
						}
						
						if (nStopFetching > requestID) {
							break i;
						}

						String providerName = AdManager.normaliseProvider(jsonResponse.fullPageAdProviders.get(i));
						
						Ads adProvider = adProviders.get(providerName.toLowerCase(Locale.US));
						if (adProvider == null) {
							continue;
						}
						if (adProvider.disabled()) {
							Log.d(TAG, "Disabled interstitital: "+providerName.toLowerCase(Locale.US));
							continue;
						}
						// In "All available" mode, provider classes tried in an earlier pass since
						// the list was last cleared are skipped.
						if ("All available".equalsIgnoreCase(adProviderToUse)
								&& lastAdProviders.contains(adProvider.getClass().getName())) {
							continue;
						}
						// Only a manual selection calls init here; in "Grid defined" mode init is
						// left to init().
						if (!"Grid defined".equalsIgnoreCase(adProviderToUse)) {
							adProvider.init();
						}
						
						// a provider that cannot fetch ends this cycle
						if (!adProvider.canFetchNewAd()) {
							// Uses break instead of break i, so the remaining providers are
							// skipped but the outer loop still sleeps and retries.
							break;
						}

						// Each attempt loads a fresh copy, so state from an earlier load on the
						// template is not reused; the copy is checked for disabled again.
						adProvider = adProvider.newInstance();
						adProvider.setGridName(providerName);
						if (adProvider.disabled()) {
							Log.d(TAG, "Disabled: "+adProvider);
							continue;
						}
						Log.d(TAG, "Trying adProvider "+adProvider.getName());
						
						// Recorded and persisted before loading, so a failed provider is still
						// skipped in "All available" mode.
						lastAdProviders.add(adProvider.getClass().getName());
						try {
							Util.ObjToJSON(adManagerCallback.getActivity(), "interstitial.lastAdProviders", lastAdProviders);
						} catch (IOException e) {
						}
						
						showMsg("Try interstitial "+adProvider.getName());

						long currentTime = System.currentTimeMillis();
						adProvider.setScene(scene);
						Log.d(TAG, "fetchInterstitial(): current nShown: "+nShown);
						adProvider.loadAd(i);

						// loadAd blocks until the instance signals or times out, so a non-null
						// slot here means some load succeeded. The slot may hold a provider from
						// an earlier attempt whose success arrived late.
						if (currAdProvider != null) {
							nShown = 0;
							lastFetchTime = currentTime;
							break i;
						}
					}

					// Cleared after every unsuccessful pass, so all providers become eligible
					// again in the next one.
					lastAdProviders = new HashSet<String>();

					try {
						Thread.sleep(SLEEP_BETWEEN_CYCLES_SECONDS*1000);
					} catch (InterruptedException e) {
					}
				}
			} finally {
				// In finally, so showInterstitial stops reporting "failed" once the loop exits by
				// any path.
				fetchInProgress = false;
			}
			
			Log.d(TAG, "currAdProvider = "+(currAdProvider == null ? null : currAdProvider.getName()));
		}
	}

	/**
	 * "Grid defined" keeps the configured list, "All available" uses every registered key, and any
	 * other value becomes a one-element list with that name.
	 */
	private void setFullPageAdProviders(JSONResponse jsonResponse, String adProviderToUse) {
		if (!"Grid defined".equalsIgnoreCase(adProviderToUse)) {

            if ("All available".equalsIgnoreCase(adProviderToUse)) {
                jsonResponse.fullPageAdProviders = new ArrayList<String>(BaseInterstitial.adProviders.keySet());
            } else {
                jsonResponse.fullPageAdProviders = new ArrayList<String>();
                jsonResponse.fullPageAdProviders.add(adProviderToUse);
            }
        }
	}

	@NonNull
	private String getManuallySelectedProvider() {
		// Defaults to "Grid defined" when no manual choice is stored.
		SharedPreferences preferences = adManagerCallback.getPreferences();
		return preferences.getString("interstitialProvidersManualList", "Grid defined");
	}

	@NonNull
	private JSONResponse getJsonResponse() {
		JSONResponse jsonResponse = null;
		try {
			jsonResponse = Util.readData(adManagerCallback.getActivity(), "jsonResponse", JSONResponse.class);
		} catch (IOException e) {
		}
		if (jsonResponse == null) {
			jsonResponse = new JSONResponse();
		}
		return jsonResponse;
	}

	/**
	 * Only in debug mode; the toast is posted to the main thread because callers run on background
	 * threads.
	 */
	public void showMsg(final String msg) {
		if (adManagerCallback.isInDebugMode()) {
			Activity activity = adManagerCallback.getActivity();
			handler.post(new Runnable() {
				public void run() {
                    if (null == toast) {
                        toast = Toast.makeText(adManagerCallback.getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);

                    }
                    toast.setText(msg);
                    toast.show();
				}
			});
		}
	}
	
	/**
	 * Runs under adLock so the slot cannot change between the null check, showAd and the reset.
	 */
	private boolean showInterstitial(String scene) {
		adLock.lock();
		try {
			if (adManagerCallback.isRecording()) {
				return false;
			}
			if (!Util.isOnline(adManagerCallback.getActivity())) {
				return false;
			}
			if (!(adManagerCallback.canShowInterstitial() || adManagerCallback.isInDebugMode())) {
				return false;
			}
			if (!adManagerCallback.getAdManager().canShowFullPageAd()) {
				return false;
			}

			// No ad is ready; a "failed" event is logged only while a fetch is still running.
			if(currAdProvider == null) {
                if (fetchInProgress) {
                    logWithScene("failed", scene);
                }
                return false;
            }

			if (!currAdProvider.showAd()) {
				return false;
            }

			currAdProvider.logShownEvent(scene);

			Log.d(TAG, "showInterstitial(): current nShown: "+nShown+", now setting nShown to "+(nShown+1));
			// Moves the counter away from 0, which allows the next fetchInterstitial to proceed.
			nShown++;
			setLastAdShown();
			
			// In debug mode the ad stays in the slot so it can be shown again.
			if (!adManagerCallback.isInDebugMode()) {
				resetCurrAdProvider();
			}
		} finally {
			adLock.unlock();
		}
		return true;
	}

	/**
	 * The timestamp written here feeds the 1000 ms gap check in fetchInterstitial.
	 */
	private void setLastAdShown() {
		SharedPreferences.Editor settings = adManagerCallback.getActivity().getSharedPreferences("prefs", 0).edit();
		settings.putLong("Interstital.lastInterstitialShown", System.currentTimeMillis());
		settings.commit();
		
		adManagerCallback.interstitialShown();
	}
	
	public long getLastAdShown() {
		return getLastAdShown(adManagerCallback.getActivity());
	}
	
	/**
	 * Returns 0 when nothing was ever shown, so the gap check passes.
	 */
	public static long getLastAdShown(Context context) {
		return context.getSharedPreferences("prefs", 0).getLong("Interstital.lastInterstitialShown", 0);
	}
	
	public void fetchAd() {
		fetchAd(true);
	}
	
	public void fetchAdWithScene(String scene) {
		fetchAd(false, scene);
	}
	
	public void fetchAd(final boolean ignoreOnePerSessionRule) {
		fetchAd(ignoreOnePerSessionRule, null);
	}
	
	/**
	 * Each call starts a new thread and captures nStopFetching at the moment the thread runs.
	 */
	public void fetchAd(final boolean ignoreOnePerSessionRule, final String scene) {
		if(haveInterstitials){
			new Thread() {
				public void run() {
					fetchInterstitial(nStopFetching, ignoreOnePerSessionRule, scene);
				}
			}.start();
		}
	}
	
	/**
	 * Any fetch loop started before this call sees a larger counter and exits, for example a loop
	 * with requestID 0 stops once the counter becomes 1.
	 */
	public void stopFetching() {
		nStopFetching++;
	}
	
	public boolean showAd() {
		return showAdWithScene(null);
	}
	
	public boolean showAdWithScene(String scene) {
		if(!haveInterstitials) {
			return false;
		}
		return showInterstitial(scene);
	}
	
	public boolean hasReturned(Intent intent) {
		return false;
	}
	
	
	// END Interstitial code
	//=========================================================================
	
	public void hideAd() {
		if(haveInterstitials){
			if (currAdProvider != null) {
				currAdProvider.hideAd();
			}
		}
	}
	
	public boolean haveAd() {
		if(haveInterstitials){
			if (currAdProvider != null) {
				return currAdProvider.haveAd();
			}
		}
		return false;
	}

	/**
	 * Runs on its own thread. It does nothing when no ad is held; otherwise it invalidates the ad
	 * and starts a new fetch, which waits for adLock to be released before clearing the slot.
	 */
	public void ageGateForceLoadNewAd() {
		new Thread() {
			@Override
			public void run() {
				adLock.lock();
				try {
					if (currAdProvider == null) {
						return;
					} else {
						currAdProvider.invalidate();
						fetchAd();
					}
				} finally {
					adLock.unlock();
				}
			}
		}.start();
	}

	public boolean isTestMode() {
		return adManagerCallback.getAdManager().runAdsInTestMode();
	}

	/**
	 * Looks up the key against this class's own list through AdManager.
	 */
	public static int getFingerPrint(String key) {
		return AdManager.getFingerPrint(key, fullPageFingerPrints);
	}

	/**
	 * Shape of the stored "jsonResponse" data. The field defaults apply when a value is absent or
	 * no config is stored.
	 */
	private static class JSONResponse implements NonObfuscatable {
		public List <String> fullPageAdProviders;

		public long adFullScreenTimespan = 300;
		
		public boolean dontShowFullPageAdsOnSlowConnection = true;
		
		public Ad ad = new Ad();
		
		public static class Ad implements NonObfuscatable {
			public long maxInterstitialCachingTimeSeconds = 120;
		}
	}

    /**
     * Contract used by the fetch loop: init, canFetchNewAd and disabled on the registered
     * template, then newInstance, setGridName, setScene and loadAd(index) on the copy. haveAd,
     * showAd, hideAd and the log methods are called on whichever copy holds the slot.
     */
    public interface Ads {

        void loadAd(int index);

        boolean canFetchNewAd();

        String getName();

		String getStatsName();
		
		boolean haveAd();
		
		boolean showAd();
		
		void expire();
		
		void invalidate();
		
		void hideAd();
		
		boolean disabled();
		
		void disable();

		void fetchAd();

		void logShownEvent(String scene);

		void logClickedEvent();

		void logClosedEvent();

		Ads newInstance();

		void setScene(String scene);

        void onPause();

        void onResume();

		void init();
		
		void setGridName(String gridName);
		
		String getGridName();
	}

    /**
     * Default provider behaviour. loadAd starts fetchAd on the main thread and waits for a
     * subclass to call adLoaded or adFailed.
     */
    public abstract class BaseAd implements Ads {

        protected int adShown;
        protected boolean wasAdLoaded;
        private long loadStartMillis;
        private String scene;
        private boolean disabled;
        private String gridName;
        private int index;
		private boolean mIsCurrentAdProviderFetchInProgress;
		/**
		 * Pairs each loadAd wait with the signal from adLoaded or adFailed.
		 */
		private Lock loadLock = new ReentrantLock();
		private Condition loadCond = loadLock.newCondition();
        
        public boolean canFetchNewAd() {
            return true;
        }

        public String getName() {
            return this.getClass().getSimpleName();
        }

		/**
		 * For example, NoInterstitialAds tried at list position 0 reports
		 * "interstitial:NoInterstitialAds:0".
		 */
		public String getStatsName() {
			return "interstitial:" + getName() + ":" + index;
		}
		
        /**
         * Blocks the calling fetch thread. Holding loadLock while posting fetchAd means a callback
         * cannot signal before await releases the lock, so the signal is not missed.
         */
        public void loadAd(int index) {
            this.index = index;
			loadLock.lock();
			try {
				mIsCurrentAdProviderFetchInProgress = true;
				
	        	Activity activity = adManagerCallback.getActivity();
				logWithScene("requested", scene);
	            handler.post(new Runnable() {
	                public void run() {
	                	loadStartMillis = System.currentTimeMillis();
	                    fetchAd();
	                }
	            });
	            try {
	            	Log.d(TAG, "loadAd awaiting signal: " + loadCond);
	            	// On timeout (await returns false), adFailed(2) is recorded as a timeout. The
	            	// lock is reentrant, so that call's signal from this same thread does not
	            	// deadlock.
	            	if (!loadCond.await(AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
	            		Log.d(TAG, "loadAd failed: " + loadCond);
						adFailed(2);
					} else {
						Log.d(TAG, "loadAd condition signaled: " + loadCond);
					}
	            } catch (InterruptedException e) {
                }
			} finally {
				mIsCurrentAdProviderFetchInProgress = false;
				
				loadLock.unlock();
			}
        }

		protected boolean isCurrentAdProviderFetchInProgress() {
			return mIsCurrentAdProviderFetchInProgress;
		}
		
        /**
         * Guarded by loadStartMillis: stats are recorded once per load, with the time capped at
         * the refresh timeout. If the timeout already reset it to 0, a late success skips stats
         * but can still claim the slot.
         */
        public void adLoaded() {
        	Log.d(TAG, "adLoaded, provider = "+getName());
        	synchronized (this) {
                if (loadStartMillis != 0) {
                    long loadTimeMillis = System.currentTimeMillis() - loadStartMillis;
                    loadStartMillis = 0;
                	adManagerCallback.getAdManager()
						.updateStats(getStatsName(), 0, loadTimeMillis < AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT ? loadTimeMillis : AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT);
                    logWithDuration("loaded", loadTimeMillis);
                }
            }
            // Only the first provider to load fills the slot; later successes leave it unchanged.
            adLock.lock();
            try {
                if (currAdProvider == null) {
                    currAdProvider = this;
					showMsg("Loaded interstitial "+getName());
                    adManagerCallback.interstitialLoaded();
                    wasAdLoaded = true;
                }
            } finally {
                adLock.unlock();
            }
            // Wakes the waiting loadAd even when this provider did not take the slot.
            loadLock.lock();
            try {
            	Log.d(TAG, "loadAd signal success <<< :" + loadCond);
            	loadCond.signal();
            } finally {
            	loadLock.unlock();
            }
        }

        /**
         * Records stats only once per load, like adLoaded. It stores failType on the outer object
         * before logging, so the load-failed event carries the matching p5 value.
         */
        public void adFailed(int failType) {
        	Log.d(TAG, "adFailed, provider = "+getName());
			synchronized (this) {
				if (loadStartMillis != 0) {
					long loadTimeMillis = System.currentTimeMillis() - loadStartMillis;
					loadStartMillis = 0;
					adManagerCallback.getAdManager()
						.updateStats(getStatsName(), failType, loadTimeMillis < AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT ? loadTimeMillis : AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT);
					BaseInterstitial.this.failedType = failType;
					logWithDuration("load-failed", loadTimeMillis);
				}
			}
			showMsg("Failed interstitial "+getName());
            loadLock.lock();
            try {
            	Log.d(TAG, "loadAd signal fail: " + loadCond);
            	loadCond.signal();
            } finally {
            	loadLock.unlock();
            }
        }

        public void expire() {
        }

        public void invalidate() {
        }

        public void hideAd() {
        }

        public boolean disabled() {
            return disabled;
        }

        public void disable(){
            disabled = true;
        }

        /**
         * Stores the show time on the outer object, so click and close durations are measured from
         * this moment.
         */
        public void logShownEvent(String scene) {
            shownTime = System.currentTimeMillis();
            logWithScene("shown", scene);
        }

        public void logClickedEvent() {
            logWithDuration("clicked", System.currentTimeMillis() - shownTime);
        }

        public void logClosedEvent() {
            logWithDuration("closed", System.currentTimeMillis() - shownTime);
        }

		private void log(String event) {
			logWithDuration(event, 0);
		}

		private void logWithScene(String event, String scene) {
			logWithDurationAndScene(event, 0, scene);
		}

		private void logWithDuration(String event, long duration) {
			logWithDurationAndScene(event, duration, null);
		}

		private void logWithDurationAndScene(String event, long duration, String scene) {
			BaseInterstitial.this.logWithDurationAndScene(event, getGridName(), index, duration, scene);
		}

		public void setScene(String scene) {
            this.scene = scene;
        }

        public void onResume() {}

        public void onPause() {}

		public void init() {}
		
		public Activity getActivity() { return getAdManagerCallback().getActivity(); }
		public boolean isInTestMode() { return getAdManagerCallback().getAdManager().runAdsInTestMode(); }
		public AdManager getAdManager() { return adManagerCallback.getAdManager(); }

		public void setGridName(String gridName) {
			this.gridName = gridName;
		}
		
		/**
		 * Falls back to the class simple name when no grid name has been set.
		 */
		public String getGridName() {
			return gridName == null ? getName() : gridName;
		}

    }

	/**
	 * Placeholder that never has an ad: every fetch reports a no-fill failure and showAd returns
	 * false.
	 */
	private class NoInterstitialAds extends BaseAd {
        public void fetchAd() {
            new Thread(new Runnable() {

                public void run() {
                    try {
                        // Waits 0 to 4 ms on a separate thread, so adFailed runs after fetchAd
                        // returns.
                        Thread.sleep(new Random().nextInt(5));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    NoInterstitialAds.this.adFailed(1);
                }
            }).start();
        }

        public boolean showAd() {
            return false;
        }

        public boolean haveAd() {
            return false;
        }
        
        public Ads newInstance() {
        	return new NoInterstitialAds();
		}
	}
}

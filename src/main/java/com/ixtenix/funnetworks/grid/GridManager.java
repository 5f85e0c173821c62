/*
 * Fetches the app's remote configuration as one JSON document and copies its parts into the
 * "prefs" shared preferences, data files and other preference files, which the rest of the app
 * reads later. A GridManager instance queues each fetch on its own single-thread executor through
 * setupGrid. The static downloadGrid builds the request body, falls back to an alternate host when
 * the first request fails, parses and commits the response, and then notifies callbacks on the UI
 * thread. After that, setupGrid fetches the video gallery data. Static helpers read the stored
 * update and privacy-update prompts, and refresh an ad-provider list on a second executor when the
 * stored refresh interval has passed. A few static fields are shared by every instance: the
 * loading flag, the cached gts value and the BigQuery tracker.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Pair;
import android.webkit.WebView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.VideoGallery;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is tied to one Activity and holds the callbacks for its downloads. The loading
 * flag, the gts cache, the tracker and the ad-list executor are static, so all instances share
 * them.
 */
public class GridManager {
	
	public static final boolean GRID_DEBUG = true;
	public static final String TAG_GRID = "Grid";
	public static final String TAG = GridManager.class.getSimpleName();
	
	public static final String BQ_EVENT_GID_PROMO_NEWS = "promo-news";
	
	/**
	 * This is 60,000 ms. It is not final, so anything that assigns it later changes only code that
	 * reads it afterwards; the two interval constants below were computed from it when the class
	 * was initialised.
	 */
	public static long minuteMillis = 1000 * 60; 
	
	/**
	 * 24 × 60 × 60,000 = 86,400,000 ms, which is one day.
	 */
	public static final long GRID_CHECK_INTERVAL_MILLIS = 24 * 60 * minuteMillis;
	/**
	 * 18 × 60 × 60,000 = 64,800,000 ms, which is 18 hours.
	 */
	public static final long GRID_SHOW_INTERVAL_MILLIS = 18 * 60 * minuteMillis;

	/**
	 * This is the shared-preferences file that downloadGrid writes nearly every response value
	 * into, and that the static getters below read from.
	 */
	public static final String PREFS = "prefs";
	public static final String PREFS_JSON_GTS = "gts";
	public static final String PREFS_FB = "FB_SHARED_PREFS_01";
	public static final String PREFS_WHEEL = "prefs_wheel";
	public static final String PREFS_PUZZLE = "prefs_puzzle";
	public static final String PREFS_VIDEO_GALLERY_BADGE = "videoGalleryBadge";
	public static final String PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP = "videoGalleryBadgeTimestamp";
	public static final String PREFS_VIDEO_GALLERY_BADGE_SHOWN_TIMESTAMP = "videoGalleryBadgeShownTimestamp";

	public static final String PREFS_VIDEO_GALLERY_REDIRECT_URL  = "videoGalleryRedirectUrl";
	public static final String PREFS_VIDEO_GALLERY_REDIRECT_URL_CHILD_UNSAFE = "vGRUCS";
	public static final String PREFS_VIDEO_LIST_TIMESTAMP = "prefs_vgTs";
	public static final String FB_USER_DATA_AGE_RANGE = "aR";
	public static final String FB_USER_DATA_GENDER = "g";
	public static final String FB_USER_DATA = "uD";
	
	public static final String FILE_JSON_RESPONSE = "jsonResponse";
	public static final String FILE_JSON_RESPONSE_UNITY = "jsonResponseUnity";
	
	public static final String JSON_VIDEO_LIST = "videoLists";
	
	public static final String SWAMPATTACK_SPECIAL_OFFERS = "specialOffers";
	public static final String SWAMPATTACK_MAX_REWARDED_ADS = "maxRewardedAds";
	public static final String SWAMPATTACK_REWARDED_ADS_TIME_FRAME_IN_SEC = "rewardedAdsTimeFrameInSec";
	public static final String SWAMPATTACK_BASE_MULTIPLAYER_DIFFICULTY = "bMD";
	public static final String SWAMPATTACK_MIN_STEP_FOR_MULTIPLAYER = "mSFM";
	
	public static final String SWAMPATTACK_DOWNLOAD_CONTENT_INDEX = "dCI";
	public static final String SWAMPATTACK_CDN_DOWNLOAD_ALL = "cDA";
	public static final String SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE = "cDAv";
	public static final String SWAMPATTACK_UPSELL = "iUE";
	
	public static final String JSON_INFO_SHOP_URL = "infoShopUrl";
	public static final String JSON_INFO_WEBSITE_URL = "infoWebsiteUrl";
	public static final String JSON_AGE_SCREEN = "ageScreen";
	public static final String JSON_AGE_SCREEN_RECORDING = "asrEnabled";
	public static final String JSON_AGE_OPT_IN = "adsAgeGateOptIn";
	public static final String JSON_ACTIVE_EVENT_GROUPS = "activeEventGroups";
	public static final String JSON_EVENTS_URL_OVERRIDE_PREF = "eventsUrlOverride";
	private static final String JSON_USE_APP_CIRCLE = "useAppCircle";
	
	public static final String JSON_NEW_LIST = "newList";
	public static final String JSON_TOP_LIST = "topList";
	
	public static final String JSON_VIDEO_SHARING_LIST = "androidVideoShare";
	public static final String JSON_VIDEO_SENDING_LIST = "androidVideoSend";
	public static final String JSON_IMAGE_SHARING_LIST = "androidImageShare";	
	public static final String JSON_LINK_SHARING_LIST = "androidLinkShare";	
	public static final String JSON_INVITE_SHARING_LIST = "androidInviteShare";
	public static final String SHARING_PROMO_TEXT = "sharingPromoText";
	
	public static final String JSON_TOILET_PAPER_TEXTURE_LINK = "tissueBackgroundUrl";
	
	public static final String JSON_REPORTING_ID = "reportingId";
	
	public static final String JSON_ADDON_CATEGORY_LIST = "grid.addOnCategoryList";
	public static final String JSON_ADDON_LIST = "grid.addOnList";
	public static final String JSON_ADDON_DLBASEURL = "dlBaseUrl";
	public static final String JSON_ADDON_LIMIT = "addonLimit";
	public static final String JSON_ADDON_WITHDRAWN_LIST = "addonWithdrawnList";
	public static final String JSON_ADDON_ADDITIONAL_BACKGROUNDS = "additionalBackgrounds";
	public static final String JSON_BALANCE_AND_STOCK = "balanceAndStock";
	public static final String JSON_ADDON_SHOW_CATEGORIES = "storeInventory.showCategories";
	
	public static final String JSON_REWARDED_PUSH_REQUEST = "rewardedPushRequest";
	public static final String JSON_WHEEL_REWARD_NORMAL = "wheelRewardNormal";
	public static final String JSON_WHEEL_REWARD_PUSH = "wheelRewardPush";
	
	public static final String JSON_SONGS_STORES = "songsStores";
	
	public static final String EXTERNAL_GAMES = "externalGames";
	
	public static final String CLIMBER_PRICES = "climberPrices";
	
	public static final String REWARD_TARGET_GAMES = "rewardTargetGames";

	public static final String GROOVERACER_PACKS_ON_SALE = "packsOnSale";
	public static final String GROOVERACER_BUNDLE = "bundleOffers";
	
	public static final String PUZZLES_PACKS = "puzzlesPacks";
	public static final String PUZZLES_BUNDLE_PACKS = "bundleSpecialOffers";
	private static final String IAPU_PACKS = "iapuPacks";
	public static final String JIGTY_URL = "jigtyUrl";
	public static final String PUZZLES_DOWNLOAD_BASE_URL = "puzzlesDownloadBaseUrl";
	
	public static final String JSON_GA_sRGA = "sRGA";
	
	public static final String JSON_PROMO_VIDEOS = "promoVideos";
	
	public static final String ERROR_REPORT = "cR";
	public static final String SEND_ERROR_REPORT_ENABLED = "eE";
	public static final String SEND_ANR_REPORT_ENABLED = "aNRE";
	
	public static final String JSON_PUZZLE_BASE_URL = "postcardsBaseUrl";
	
	/**
	 * downloadGrid copies each of these top-level keys verbatim with no host adjustment. A key
	 * that is missing from a response is left untouched in prefs, not removed.
	 */
	protected static String[] plainStringKeys = new String[]
		{ "promoVideoText", "sendFbFormat", "sendSmsFormat", "renrenPageId", "assetsURLPrefix", "iapFreeOffersCount", "reportingId" }; 
	
	/**
	 * These keys go through the same copy, but with adjustUrl true, so the value passes through
	 * FunNetworks.adjustUrlForHost. A missing key is likewise kept, not removed.
	 */
	protected static String[] encryptedStringKeys = new String[]
		{ "pnp" }; 
	
	/**
	 * Each of these keys is stored when present and removed from prefs when absent, so after a
	 * successful download prefs mirrors the response for exactly this set.
	 */
	protected static String[] prefKeys = new String[]
		{ "subscriptionEmail", "subscribed", "musicVideoName", "musicVideoTitle", "subscribedPush",
		"videoGalleryMaxAge", "videoGalleryBadge", "videoGalleryBadgeTimestamp", "rewardedPushRequest",
		"generatedUdid", "generatedUid", "videoButtonBadge" }; 
		
	/**
	 * These keys follow the same put-or-remove rule as prefKeys, but each value is also passed
	 * through adjustUrlForHost for whichever host served the response.
	 */
	protected static String[] urlPrefKeys = new String[]
		{ "aboutFBUrl", "aboutTWUrl", "promoVideoUrl", "promoVideoClickUrl", "promoVideoImpressionUrl", 
		"fblIAP", "gridHtmlUrl", 
		"musicVideoBuyUrl", "musicVideoFullVersionUrl", "musicVideoUrl", "musicVideoBuyLabel",
		"reportingUrl", "rateAppUrl", "videoGalleryHtmlUrl", "buttonShopUrl", PREFS_VIDEO_GALLERY_REDIRECT_URL, PREFS_VIDEO_GALLERY_REDIRECT_URL_CHILD_UNSAFE,
		}; 
	
	/**
	 * This must be set through setBigQueryTracker before any download. logGridEvent throws when it
	 * is null and FunNetworks.plv is set, and the id-change and connectivity paths call it
	 * directly.
	 */
	static BigQueryTracker bigQueryTracker = null;
	/**
	 * This holds the last gts value seen. Null means nothing is cached or the stored value was
	 * negative, so getGts reads prefs again.
	 */
	private static Long cachedGts = null;
	
	protected final Activity activity;
	protected final int slot;
	protected GridSoftViewHelper softViewHelper;
	
	public final GridSetup gridSetup;
	
	OnGridReadyCallback gridReadyCallback;
	private OnGridDownloadedCallback gridDownloadedCallback;
	private OnGridErrorCallback gridErrorCallback;
	OnVideoGalleryReadyCallback videoGalleryReadyCallback;
	protected AdProvidersCallback adProvidersCallback;
	protected VideoAdProvidersCallback videoAdProvidersCallback;
	
	public final VideoGallery videoGallery;
	
	/**
	 * A single thread runs queued setupGrid jobs one at a time, so a second call waits until the
	 * first download and gallery fetch have finished.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1);
	
	/**
	 * This is static and shared by every instance. downloadGrid sets it to true at entry and back
	 * to false on every exit path, and isGridLoading exposes it.
	 */
	private static boolean gridLoading = false;
	
	/**
	 * helper is cast to GridSoftViewHelper, so any other type throws ClassCastException here. The
	 * GridSetup and VideoGallery are created once per manager and kept for its lifetime.
	 */
	public GridManager(Activity act, int slotView, Object helper) {
		super();
		this.activity = act;
		this.slot = slotView;
		
		this.softViewHelper = (GridSoftViewHelper) helper;
		
		gridSetup = new GridSetup(this);
		videoGallery = new VideoGallery(act);
		
		// WebView contents debugging is switched on only on API 19 and later, and only when the
		// installed app has FLAG_DEBUGGABLE set in its ApplicationInfo flags.
		if (Build.VERSION.SDK_INT >= 19 && 0 != (act.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
			try {
				WebView.setWebContentsDebuggingEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called on the UI thread after a successful download, so that the helper can rebuild from the
	 * freshly stored values.
	 */
	public static void init(GridSoftViewHelper insta) {
		insta.init();
	}
	
	public void gridCheck(boolean firstAppStart) {
		gridCheck(firstAppStart, null, false);
	}
	
	/**
	 * All grid checks go through GridSetup, which decides whether a download is due. postBody and
	 * wasUpdate are passed through to it unchanged.
	 */
	public void gridCheck(boolean firstAppStart, String postBody, boolean wasUpdate) {
		gridSetup.checkGrid(firstAppStart, postBody, wasUpdate);
	}
	
	public final GridManager setAdProvidersCallback(AdProvidersCallback cb) {
		this.adProvidersCallback = cb;
		return this;
	}
	
	/**
	 * The callback receives the stored "adProviderPriority" JSON array string, which is null if no
	 * download has stored it yet. It is a no-op when callback is null.
	 */
	public static void setupAdProviders(AdProvidersCallback callback, Context ctx, boolean wasGridDownloadExecuted) {
		if (callback != null) {
			callback.setupAdProviders(
					ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("adProviderPriority", null), wasGridDownloadExecuted);
		}
	}

	public static void setupVideoAdProviders(VideoAdProvidersCallback callback, Context ctx, boolean wasGridDownloadExecuted) {
		if (callback != null) {
			callback.setupVideoAdProviders(
					ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("videoAdProviders", null), wasGridDownloadExecuted);
		}
	}
	
	private void logEvent(String eventId, String... params) {
		logActivityEvent(activity, eventId, params);
	}
	
	/**
	 * Events are forwarded only when the activity implements SoftNewsManager.NewsReportingClient;
	 * otherwise they are dropped silently.
	 */
	private static void logActivityEvent(Activity activity, String eventId, String... params) {
		if (activity instanceof SoftNewsManager.NewsReportingClient) {
			((SoftNewsManager.NewsReportingClient) activity).getReport().logEvent(eventId, params);
		}
	}
	
	/**
	 * Returns at once. The work runs on this manager's executor: up to two grid downloads, then
	 * the video gallery archive, then its data, and finally gridSetup.downloadFinished, which runs
	 * exactly once.
	 */
	public void setupGrid(final boolean firstAppStart, final String customParams) {
		
		try {
			// This first runs with the providers already cached in prefs (wasGridDownloadExecuted
			// false). downloadGrid calls it again with true once the new response has been
			// handled.
			setupAdProviders(adProvidersCallback, activity, false);
			
			logEvent("fetch-new-grid-start");
			
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// downloadGrid runs this after a successful commit, and the finally below runs
					// it again. The counter lets only the first call reach downloadFinished, so a
					// successful grid reports finished before the video gallery work, while a
					// failed one reports only at the very end.
					final Runnable finishRun = new Runnable() {
						
						private int runCallCount;

						@Override
						public void run() {
							if (runCallCount++ == 0) {
								gridSetup.downloadFinished();
							}
						}
					};
					
					try {
						
						// download the grid, then the video gallery data
						
						int grTries = 0;
						logEvent("fetch-new-grid-loop-start");
						try {
							// Trace: the first call returns true (no response, or a new
							// generatedUdid), so grTries becomes 1 and the loop runs again. The
							// second call breaks the loop whatever it returns, so at most two
							// downloads happen.
							for (; ; ) {
								logEvent("fetch-new-grid-loop-step-start", "retry", "" + grTries);
								
								try {
									// download once more if it failed or the backend changed the UDID
									
									boolean downloadFailed = downloadGrid(softViewHelper, adProvidersCallback, videoAdProvidersCallback, gridSetup, gridDownloadedCallback, 
											gridErrorCallback, activity, firstAppStart, customParams, grTries, finishRun); 
									// The return value is true only when a repeat is wanted. That
									// happens when there was no response on try 0, or when the
									// backend sent generatedUdid, in which case the repeat carries
									// the new id.
									if (downloadFailed && grTries != 1) {
										grTries++;
									}
									else 
										break;
								} finally {
									logEvent("fetch-new-grid-loop-step-end");
								}
							}
						} finally {
							logEvent("fetch-new-grid-loop-end");
						}

						int vglTries = 0;
						boolean vgDownloadOK = false;
						// vglTries counts 0, 1, 2, 3 and breaks when it reaches 3, so the gallery
						// archive is tried at most four times. The result of the last try decides
						// the next step.
						for (; ; ) {
							vgDownloadOK = VideoGallery.downloadAndExtract(videoGallery.activity, false) ;
							if (vgDownloadOK || vglTries == 3)
								break; 
							vglTries++;
						}

						// The gallery data is fetched only after the archive succeeded, with the
						// same limit of four tries.
						if (vgDownloadOK) {
							int vgDataTries = 0;
							boolean vgDataOK = false;
							for (; ; ) {
								vgDataOK = videoGallery.fetchData(false) ;
								if (vgDataOK || vgDataTries == 3)
									break; 
								vgDataTries++;
							}

							// The ready callback runs on the UI thread, and only when both the
							// archive and the data steps succeeded and a callback is set.
							if (vgDataOK && videoGalleryReadyCallback != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										videoGalleryReadyCallback.onVideoGalleryReady();
									}
								});

							}	
						}

					} finally {
						// On every path, including a thrown exception, GridSetup gets its finish
						// signal. If downloadGrid already sent it, the counter in finishRun turns
						// this call into a no-op.
						finishRun.run();
					}
				}
				
			});
		} catch (Exception e) {
			// ignored
		}
	}
	
	/**
	 * This single shared thread serialises periodic ad-list refreshes across all callers,
	 * independently of the per-instance grid executor.
	 */
	private static ExecutorService adListExecutor = Executors.newFixedThreadPool(1);
	
	public static String defaultName = "default";
	
	/**
	 * Returns true when the caller should download again. That happens on the first try when no
	 * JSON arrived, or when the response carried generatedUdid. All prefs edits are staged in one
	 * editor and committed together, so a parse exception before that commit discards all of them.
	 */
	@SuppressWarnings("deprecation")
	private static boolean downloadGrid(final GridSoftViewHelper insta, AdProvidersCallback adProvidersCallback, 
			VideoAdProvidersCallback videoAdProvidersCallback, GridSetup gridSetup, final OnGridDownloadedCallback gridDownloadedCallback,
			final OnGridErrorCallback gridErrorCallback, final Activity activityBase, boolean firstAppStart, String customParams, int tries, Runnable finRunnable) {
		// This is a static flag, so it is shared by every GridManager. It goes back to false just
		// before finRunnable runs on success, and in the finally below on every path.
		gridLoading = true;
		if (gridDownloadedCallback != null) {
			gridDownloadedCallback.loadingStarted();
		}
		boolean shouldDownloadAgainForNewUdid = false;

		List<String> buttonImageUrls = new LinkedList<String>();
		final SharedPreferences prefs = activityBase.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
		// The request body is a JSON object such as {"iAs":…,"aMR":…,"uD":{"g":…,"aR":…}}. A
		// failure while reading iAs or aMR is only printed, and the body is still sent.
		JSONObject fbObj = new JSONObject();
		try {
			fbObj.put("iAs", Util.getIasInfo(activityBase));
			fbObj.put("aMR", Util.getAmrInfo(activityBase));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// User data from the PREFS_FB file is added only after the age gate is confirmed. g and aR
		// are included only when their stored strings are non-empty, and uD is left out when both
		// are empty.
		if (FunNetworks.isAgeGateConfirmed(activityBase)) {
			SharedPreferences fbPrefs =  activityBase.getSharedPreferences(PREFS_FB, Context.MODE_PRIVATE);
				JSONObject userData = null;
				try {
					userData = new JSONObject();
					String g = fbPrefs.getString(FB_USER_DATA_GENDER, "");
					if (g.length() > 0)
						userData.put(FB_USER_DATA_GENDER, g);
					String ar = fbPrefs.getString(FB_USER_DATA_AGE_RANGE, "");
					if (ar.length() > 0)
						userData.put(FB_USER_DATA_AGE_RANGE, ar);
					if (userData.length() > 0)
						fbObj.put(FB_USER_DATA, userData);
					
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
		}
		
		String postBody = fbObj.toString();
		
		JSONObject jsonObj = null;
		Map<String, String> reqHeaders = new TreeMap<>();
		reqHeaders.put("Content-Type", "application/json");
		Throwable downloadException = null;

		final Editor editor = prefs.edit();
		long newsTs = 0;
		// With a grid URL prefix ending in "-devel", newsTs stays 0 instead of taking the stored
		// value.
		if (!FunNetworks.getGridUrlPrefix().endsWith("-devel"))
			newsTs = prefs.getLong("newsTs", 0);
		boolean useApps2 = false;
		
		// Only the first try honours the remembered apps2 flag. On the second try useApps2 starts
		// false, so the regular URL is tried first again.
		if (tries == 0) {
			useApps2 = FunNetworks.isUseApps2(activityBase);
		}
		
		final boolean reportErrors = Util.shouldReportErrors(activityBase);
		
		StringBuilder responseBuilder = new StringBuilder();
		
		// The current ids are captured before any response is handled. If the backend replaces
		// them, these old values are reported as p1 and p2 in the generated-id event.
		Pair<String, String> udidAndUid = new Pair<>(Util.getDeviceId(activityBase, false), Util.getDeviceId(activityBase, true));
		
		// This is read before this download stamps a new time. The generatedUdid branch writes it
		// back so that the repeat request sends the same timestamps.
		final long lastGridDownload = prefs.getLong("lastGridDownload", 0);
		
		try {
			
			String url = FunNetworks.buildRequestUrl(lastGridDownload, newsTs, useApps2, activityBase, firstAppStart, false, customParams);

			try {
				logActivityEvent(activityBase, "fetch-new-grid-regular", "useApps2", "" + useApps2);

				logGridEvent(activityBase, "data-download-start", null, useApps2 ? 1l : 0);
				// The raw response text goes into responseBuilder. When no JSON comes back, that
				// text is handed to gridDownloadFailed below.
				jsonObj = RESTClient.fetchJsonFull(url, postBody, false, FunNetworks.getUserAgent(),
						responseBuilder, false, reqHeaders, true);
				if (useApps2) {
					// upon successful contacting apps2.grid, test whether
					// apps2.grid is still alive. Otherwise, save the flag
					// again
					new Thread() {
						@Override
						public final void run() {
							try {
								String result = RESTClient.fetchText(
										FunNetworks.getPingUrl(activityBase), null,
										false, FunNetworks.getUserAgent());
								// Only the exact body "v1" clears the apps2 flag. Any other reply,
								// or a failed ping, leaves it set.
								if (result.equals("v1")) {
									FunNetworks.setUseApps2(activityBase, false);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
			} catch (Exception e) {
				logActivityEvent(activityBase, "fetch-new-grid-regular-failed", "desc", "" + e);
				if (reportErrors)
					logGridEvent(activityBase, e instanceof JSONException ? "data-parse-error" : "data-download-error", e.toString(), useApps2 ? 1l : 0, true, true, true);
				// When the failed request already used the apps2 URL, the fallback is skipped: the
				// exception goes to the outer catch and jsonObj stays null.
				if (useApps2)
					throw new Exception(
							"Since first attempt was apps2, there might be no second attempt: "
									+ e.getMessage());
				// Fallback to the apps2 URL. If it succeeds, apps2 is remembered for later runs
				// and useApps2 is set, so every URL stored from this response is adjusted for that
				// host.
				url = FunNetworks.buildRequestUrl(lastGridDownload, newsTs, true, activityBase, firstAppStart, false, customParams);
				logActivityEvent(activityBase, "fetch-new-grid-alternate", "useApps2", "" + useApps2);
				try {
					jsonObj = RESTClient.fetchJsonFull(url, postBody, false,
							FunNetworks
									.getUserAgent(), responseBuilder, false, reqHeaders, true);
				} catch (Exception e2) {
					logActivityEvent(activityBase, "fetch-new-grid-alternate-failed", "desc", "" + e2);
					if (reportErrors)
						logGridEvent(activityBase, e2 instanceof JSONException ? "data-parse-error" : "data-download-error", e2.toString(), 1l, true, true, true);
					throw e2;
				}
				FunNetworks.setUseApps2(activityBase, true);
				useApps2 = true;
			}
			// When a response arrives, utHold is cleared and ut is reset to 0. When it does not,
			// utHold is set to true. Both values are written only if the commit further down is
			// reached.
			editor.putBoolean("utHold", false);
			editor.putLong("ut", 0);
			downloadException = null;
		} catch (Exception e) {
			downloadException = e;
			editor.putBoolean("utHold", true);
		}
		
		
		try {
			
			JSONObject jsonObjTmp = null;
			// A null response counts as a reason to try again. The exception below sends control
			// to the catch, which reports through gridErrorCallback. On the first attempt the
			// finally then skips showGridButton and the ad-provider setup, since another attempt follows.
			if (jsonObj == null) {
				if (activityBase instanceof SoftNewsManager.NewsReportingClient) {
					((SoftNewsManager.NewsReportingClient) activityBase).getReport().gridDownloadFailed(
							reportErrors, responseBuilder);
				}
				jsonObjTmp = jsonObj;
				shouldDownloadAgainForNewUdid = tries == 0;
			} else {
				jsonObjTmp = jsonObj;
			}

			if (jsonObjTmp == null) {
				throw new Exception("Grid could not be downloaded from GAE"
						+ (downloadException != null ? ": "
								+ downloadException.getMessage() : ""));
			}

			// gts is staged in prefs and cached in memory at once, so getGts returns the new value
			// even before the commit.
			if (jsonObjTmp.has(PREFS_JSON_GTS)) {
				long gts = jsonObjTmp.getLong(PREFS_JSON_GTS);
				editor.putLong(PREFS_JSON_GTS, gts);
				setCachedGts(gts);
			}

			logActivityEvent(activityBase, "got-grid");
			logGridEvent(activityBase, "data-download-ok", null, useApps2 ? 1l : 0, false, true, false);
			
			// This loop uses putStringFromJson directly, so unlike the put-or-remove loops, absent
			// keys keep their old stored values.
			for (String pKey : plainStringKeys) {

				putStringFromJson(editor, useApps2, jsonObjTmp, pKey, pKey, false);

			}

			for (String pKey : encryptedStringKeys) {

				putStringFromJson(editor, useApps2, jsonObjTmp, pKey, pKey, true);

			}

			for (String pKey : prefKeys) {
				// check prefs for key, remove key if not in json
				putOrRemoveString(prefs, editor, useApps2, jsonObjTmp, pKey);
			}
			for (String pKey : urlPrefKeys) {
				putOrRemoveString(prefs, editor, useApps2, jsonObjTmp, pKey, true);
			}
			
			// The response's updateUrl is stored under a key suffixed with the current data
			// version. For example, with data version 5 it goes to "updateUrl5", so a URL stored
			// under a different data version is not found by getUpdateUrl.
			putOrRemoveString(prefs, editor, useApps2, jsonObjTmp, "updateUrl", "updateUrl"+Util.getDataVersion(activityBase), true);
			
			// The value is kept only if it lies more than one hour (3,600,000 ms) in the future.
			// An earlier value, an unparsable one, or a missing one removes any stored nextGridTs.
			if (jsonObjTmp.has("nextGridTs")) {
				try {
					long nextGridTs = Long.parseLong(
							jsonObjTmp.getString("nextGridTs"));
					if (nextGridTs > System.currentTimeMillis() + 60 * 60 * 1000) {
						editor.putString("nextGridTs", ""+nextGridTs);
					} else {
						if (prefs.contains("nextGridTs"))
							editor.remove("nextGridTs");
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (prefs.contains("nextGridTs"))
						editor.remove("nextGridTs");
				}
			} else {
				if (prefs.contains("nextGridTs"))
					editor.remove("nextGridTs");
			}
			
			// All three update fields are stored together or removed together. If any one of them
			// is missing, none are kept, which lets getUpdateTitle, getUpdateAction and
			// getUpdateIcon rely on them as a set.
			if (jsonObjTmp.has("updateTitle") && jsonObjTmp.has("updateAction") && jsonObjTmp.has("updateIcon")) {
				editor.putString("updateTitle", jsonObjTmp.getString("updateTitle"));
				editor.putString("updateAction", jsonObjTmp.getString("updateAction"));
				editor.putString("updateIcon", jsonObjTmp.getString("updateIcon"));
			} else {
				if (prefs.contains("updateTitle"))
					editor.remove("updateTitle");
				if (prefs.contains("updateAction"))
					editor.remove("updateAction");
				if (prefs.contains("updateIcon"))
					editor.remove("updateIcon");
			}
			
			// This reads the committed experimentId before the ga block below stages a new one.
			// Staged edits are not visible through prefs until commit, so this captures the
			// previous value.
			editor.putString("oldExperimentId", prefs.getString("experimentId", ""));
			
			// Each of the five ga fields is put when present and removed when absent. With no ga
			// object at all, every one of them is removed.
			if (jsonObjTmp.has("ga")) {
				//  sampled, trackAll, experimentId, splitIndex
				JSONObject ga = jsonObjTmp.getJSONObject("ga");
				putOrRemoveString(prefs, editor, useApps2, ga, "sampled");
				putOrRemoveString(prefs, editor, useApps2, ga, "trackAll");
				putOrRemoveString(prefs, editor, useApps2, ga, "experimentId");
				putOrRemoveString(prefs, editor, useApps2, ga, "splitIndex");
				putOrRemoveString(prefs, editor, useApps2, ga, JSON_GA_sRGA);
			} else {
				if (prefs.contains("sampled"))
					editor.remove("sampled");
				if (prefs.contains("trackAll"))
					editor.remove("trackAll");
				if (prefs.contains("experimentId"))
					editor.remove("experimentId");
				if (prefs.contains("splitIndex"))
					editor.remove("splitIndex");
				if (prefs.contains(JSON_GA_sRGA))
					editor.remove(JSON_GA_sRGA);
			}
			
			// The o7Interstitials array is stored as its JSON string. If either the ad object or
			// that array is missing, it is removed.
			if (jsonObjTmp.has("ad")) {
				JSONObject adJson = jsonObjTmp.getJSONObject("ad");
				if (adJson.has("o7Interstitials")) {
					editor.putString("o7Interstitials", RESTClient
							.getJsonArray(adJson, "o7Interstitials").toString());
					
				} else {
					if (prefs.contains("o7Interstitials"))
						editor.remove("o7Interstitials");
				}
				
			} else {
				if (prefs.contains("o7Interstitials"))
					editor.remove("o7Interstitials");
			}
			
			// The news timestamp is read with getLong, so a news object without "timestamp"
			// throws, and the whole response is abandoned uncommitted. requiredConnectivity falls
			// back to "none", and shown is reset to false so that the new news item counts as
			// unseen.
			if (jsonObjTmp.has("news")) {
				JSONObject newsJson = jsonObjTmp.getJSONObject("news");
				
				putOrRemoveString(prefs, editor, useApps2, newsJson, "fullScreenNewsHtmlUrl", true);
				putOrRemoveString(prefs, editor, useApps2, newsJson, "newsId", true);
				putOrRemoveString(prefs, editor, useApps2, newsJson, "closeUrl", true);
				putOrRemoveString(prefs, editor, useApps2, newsJson, "appId");
				putOrRemoveString(prefs, editor, useApps2, newsJson, "url", true);
				putOrRemoveString(prefs, editor, useApps2, newsJson, "videoUrl", true);
				putOrRemoveString(prefs, editor, useApps2, newsJson, "impUrl", true);
				
				try {
					editor.putString("requiredConnectivity", newsJson
							.getString("requiredConnectivity"));
				} catch (Exception e) {
					editor.putString("requiredConnectivity", "none");
				}
				editor.putLong("timestamp",
						newsJson.getLong("timestamp"));
				editor.putBoolean("shown", false);
				editor.putLong("newsDownloaded", System.currentTimeMillis());
			}
			// Any stored gridPage is cleared on every response that reaches this point.
			if (prefs.contains("gridPage"))
				editor.remove("gridPage");
			
			// Only the "id" of each eAs entry is kept, as a JSON array string. Entries without an
			// id are printed and skipped, so the stored list can be shorter than the response's.
			if (jsonObjTmp.has("eAs")) {
				final JSONArray eAsIds = new JSONArray();
				final JSONArray eAs = RESTClient.getJsonArray(jsonObjTmp, "eAs");
				for (int i = 0; i < eAs.length(); i++) {
					try {
						eAsIds.put(eAs.getJSONObject(i).getString("id"));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				editor.putString("eAs", eAsIds.toString());	
			} else {
				if (prefs.contains("eAs"))
					editor.remove("eAs");
			}

			// The nUB fields id, t and u become privacyUpdateVersion, privacyUpdateTitle and
			// privacyUpdateUrl. isPrivacyUpdatePending needs all three of them.
			if (jsonObjTmp.has("nUB")) {
				JSONObject nUBJson = jsonObjTmp.getJSONObject("nUB");
				putOrRemoveString(prefs, editor, useApps2, nUBJson, "id", "privacyUpdateVersion", true);
				putOrRemoveString(prefs, editor, useApps2, nUBJson, "t", "privacyUpdateTitle", true);
				putOrRemoveString(prefs, editor, useApps2, nUBJson, "u", "privacyUpdateUrl", true);
			} else {
				if (prefs.contains("privacyUpdateVersion"))
					editor.remove("privacyUpdateVersion");
				if (prefs.contains("privacyUpdateTitle"))
					editor.remove("privacyUpdateTitle");
				if (prefs.contains("privacyUpdateUrl"))
					editor.remove("privacyUpdateUrl");
			}
			
			if (jsonObjTmp.has("grid")) {
				JSONObject gridJson = jsonObjTmp.getJSONObject("grid");
				
				// This runs after the urlPrefKeys loop, so when a grid object exists, its
				// fullScreenNewsHtmlUrl overrides or removes the gridHtmlUrl staged from the top
				// level.
				putOrRemoveString(prefs, editor, useApps2, gridJson, "fullScreenNewsHtmlUrl", "gridHtmlUrl", true);
				
				if (gridJson.has("buttons")) {
					final JSONArray buttons = RESTClient.getJsonArray(gridJson, "buttons");
					editor.putString("buttons", buttons.toString());
					for (int i = 0; i < buttons.length(); i++) {
						String buttonImg = buttons.getString(i);
						// The "60.png" suffix is swapped for the size held in the grid_button_size
						// string resource. For example, if that resource is "120", then
						// ".../b60.png" becomes ".../b120.png". The result is then adjusted for
						// the host and queued for caching.
						buttonImg = buttonImg.replace("60.png",
								 activityBase.getString(R.string.grid_button_size) + ".png");
						buttonImg = FunNetworks.adjustUrlForHost(buttonImg, useApps2);
						buttonImageUrls.add(buttonImg);
					}
				} else {
					if (prefs.contains("buttons"))
						editor.remove("buttons");
				}	
				// The grid timestamp is read with getLong, so a grid object without "timestamp"
				// throws and the response is not committed. closeAfterClick defaults to true.
				editor.putLong("gridTs", gridJson.getLong("timestamp"));
				editor.putBoolean("gridCloseAfterClick", gridJson.optBoolean("closeAfterClick", true));
				if (gridJson.has("bP")) {
					editor.putString("bP", gridJson.getString("bP"));
				} else {
					if (prefs.contains("bP"))
						editor.remove("bP");
				}
			} else {
				if (prefs.contains("buttons"))
					editor.remove("buttons");
			}

			// The ad-provider lists are only ever overwritten here, never removed.
			// setupAdProviders and setupVideoAdProviders in the finally read these stored strings.
			if (jsonObjTmp.has("adProviderPriority")) {
				editor.putString("adProviderPriority", RESTClient.getJsonArray(
						jsonObjTmp, "adProviderPriority").toString());
			}
			
			if (jsonObjTmp.has("videoAdProviders")) {
				editor.putString("videoAdProviders", RESTClient.getJsonArray(
						jsonObjTmp, "videoAdProviders").toString());
			}
			
			if (jsonObjTmp.has(JSON_USE_APP_CIRCLE)) {
				editor.putBoolean(JSON_USE_APP_CIRCLE, jsonObjTmp.getBoolean(JSON_USE_APP_CIRCLE));
			} else {
				if (prefs.contains(JSON_USE_APP_CIRCLE))
					editor.remove(JSON_USE_APP_CIRCLE);
			}
			
			// A hash of the packs string concatenated with the device id is stored under
			// "iapuPacksH" next to the packs. When the packs are absent only iapuPacks is removed;
			// the hash key stays.
			if (jsonObjTmp.has(IAPU_PACKS)) {
				
				String iapuPacksStr = RESTClient.getJsonArray(
						jsonObjTmp, IAPU_PACKS).toString();
				String iapuPacksHash = Util
						.computeHash(iapuPacksStr
								+ Util.getDeviceId(activityBase, false));
				
				editor.putString(IAPU_PACKS, iapuPacksStr);
				editor.putString(IAPU_PACKS + "H", iapuPacksHash);
			} else {
				if (prefs.contains(IAPU_PACKS))
					editor.remove(IAPU_PACKS);
			}
			
			if (jsonObjTmp.has("songsStores")) {
				try {
					editor.putString("songsStores", RESTClient.getJsonArray(
							jsonObjTmp, "songsStores").toString());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			
			// dlBaseUrl and addOnNumberLimit are both required: if either is missing, the rest of
			// this block is skipped, but the exception is swallowed and the download carries on.
			// Any values already staged before the failure stay in the editor.
			if (jsonObjTmp.has("storeInventory")) {
				try {
					JSONObject temp = jsonObjTmp.getJSONObject("storeInventory");
					editor.putString(JSON_ADDON_DLBASEURL, temp.getString("dlBaseUrl"));
					editor.putInt(JSON_ADDON_LIMIT, temp.getInt("addOnNumberLimit"));
					
					if (temp.has("withdrawnAddOnIds")) {
						editor.putString(JSON_ADDON_WITHDRAWN_LIST, RESTClient.getJsonArray(
								temp, "withdrawnAddOnIds").toString());
					}
					if (temp.has("additionalBackgrounds")) {
						editor.putString(JSON_ADDON_ADDITIONAL_BACKGROUNDS, RESTClient.getJsonArray(
								temp, "additionalBackgrounds").toString());
					}
					
					if (temp.has("balanceAndStock")) {
						editor.putString(JSON_BALANCE_AND_STOCK, temp.getJSONObject("balanceAndStock").toString());
					}
					
					if (temp.has("categories")) {
						editor.putString(JSON_ADDON_CATEGORY_LIST, RESTClient.getJsonArray(temp, "categories").toString());
					}
					
					// The add-on list and its hash, computed over the list plus the device id, are
					// written as data files through Util.storeData rather than into prefs. They
					// are written immediately, even if the final commit never happens.
					if (temp.has("addOns")) {
						String addOns = RESTClient.getJsonArray(temp, "addOns").toString();
						String addOnsHash = Util.computeHash(addOns + Util.getDeviceId(activityBase, false));
						Util.storeData(activityBase, JSON_ADDON_LIST, addOns);
						Util.storeData(activityBase, JSON_ADDON_LIST + "H", addOnsHash);
					}
					
					if (temp.has("showCategories")) {
						editor.putBoolean(JSON_ADDON_SHOW_CATEGORIES, temp.getBoolean("showCategories"));
					}
					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			
			if (jsonObjTmp.has("ext")) {
				JSONObject ext = jsonObjTmp.getJSONObject("ext");
				putOrRemoveString(prefs, editor, useApps2, ext, "infoBuyUrl", true);
				putOrRemoveString(prefs, editor, useApps2, ext, "eFN", true);
				putOrRemoveString(prefs, editor, useApps2, ext, "sFN", true);
				putOrRemoveString(prefs, editor, useApps2, ext, "iFN", true);
				putOrRemoveString(prefs, editor, useApps2, ext, "dFN", true);
				putOrRemoveString(prefs, editor, useApps2, ext, "aFN", true);
				putOrRemoveString(prefs, editor, useApps2, ext, "cFN", true);
				putOrRemoveString(prefs, editor, useApps2, ext, "yFN", true);
				
				if (ext.has(JSON_PROMO_VIDEOS)) {
					editor.putString(JSON_PROMO_VIDEOS, RESTClient.getJsonArray(ext, JSON_PROMO_VIDEOS).toString());
				} else {
					if (prefs.contains(JSON_PROMO_VIDEOS))
						editor.remove(JSON_PROMO_VIDEOS);
				}
				
				if (ext.has(EXTERNAL_GAMES)) {
					editor.putString(EXTERNAL_GAMES, RESTClient.getJsonArray(ext, EXTERNAL_GAMES).toString());
				} else {
					if (prefs.contains(EXTERNAL_GAMES))
						editor.remove(EXTERNAL_GAMES);
				}
				
				if (ext.has(PUZZLES_PACKS)) {
					editor.putString(PUZZLES_PACKS, RESTClient.getJsonArray(ext, PUZZLES_PACKS).toString());
				} else {
					if (prefs.contains(PUZZLES_PACKS))
						editor.remove(PUZZLES_PACKS);
				}
				
				if (ext.has(PUZZLES_BUNDLE_PACKS)) {
					editor.putString(PUZZLES_BUNDLE_PACKS, RESTClient.getJsonArray(ext, PUZZLES_BUNDLE_PACKS).toString());
				} else {
					if (prefs.contains(PUZZLES_BUNDLE_PACKS))
						editor.remove(PUZZLES_BUNDLE_PACKS);
				}
				
				if (ext.has(CLIMBER_PRICES)) {
					editor.putString(CLIMBER_PRICES, RESTClient.getJsonArray(ext, CLIMBER_PRICES).toString());
				} else {
					if (prefs.contains(CLIMBER_PRICES))
						editor.remove(CLIMBER_PRICES);
				}

				if (ext.has(GROOVERACER_PACKS_ON_SALE)) {
					editor.putString(GROOVERACER_PACKS_ON_SALE, RESTClient.getJsonArray(ext, GROOVERACER_PACKS_ON_SALE).toString());
				} else {
					if (prefs.contains(GROOVERACER_PACKS_ON_SALE))
						editor.remove(GROOVERACER_PACKS_ON_SALE);
				}

				if (ext.has(GROOVERACER_BUNDLE)) {
					editor.putString(GROOVERACER_BUNDLE, RESTClient.getJsonArray(ext, GROOVERACER_BUNDLE).toString());
				} else {
					if (prefs.contains(GROOVERACER_BUNDLE))
						editor.remove(GROOVERACER_BUNDLE);
				}
				
				if (ext.has(SWAMPATTACK_SPECIAL_OFFERS)) {
					editor.putString(SWAMPATTACK_SPECIAL_OFFERS, RESTClient.getJsonArray(ext, SWAMPATTACK_SPECIAL_OFFERS).toString());
				} else {
					if (prefs.contains(SWAMPATTACK_SPECIAL_OFFERS))
						editor.remove(SWAMPATTACK_SPECIAL_OFFERS);
				}	
				
				// These ext values are stored without host adjustment and are removed from prefs
				// when absent.
				putOrRemoveString(prefs, editor, useApps2, ext, SWAMPATTACK_MAX_REWARDED_ADS, false);
				putOrRemoveString(prefs, editor, useApps2, ext, SWAMPATTACK_REWARDED_ADS_TIME_FRAME_IN_SEC, false);
				putOrRemoveString(prefs, editor, useApps2, ext, SWAMPATTACK_BASE_MULTIPLAYER_DIFFICULTY, false);
				putOrRemoveString(prefs, editor, useApps2, ext, SWAMPATTACK_MIN_STEP_FOR_MULTIPLAYER, false);
				putOrRemoveString(prefs, editor, useApps2, ext, SWAMPATTACK_DOWNLOAD_CONTENT_INDEX, false);

				if (ext.has(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE)) {
					editor.putBoolean(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE, ext.getBoolean(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE));
				} else {
					if (prefs.contains(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE))
						editor.remove(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE);
				}	
				
				if (ext.has(SWAMPATTACK_CDN_DOWNLOAD_ALL)) {
					editor.putBoolean(SWAMPATTACK_CDN_DOWNLOAD_ALL, ext.getBoolean(SWAMPATTACK_CDN_DOWNLOAD_ALL));
				} else {
					if (prefs.contains(SWAMPATTACK_CDN_DOWNLOAD_ALL))
						editor.remove(SWAMPATTACK_CDN_DOWNLOAD_ALL);
				}	
				
				if (ext.has(SWAMPATTACK_UPSELL)) {
					editor.putBoolean(SWAMPATTACK_UPSELL, ext.getBoolean(SWAMPATTACK_UPSELL));
				} else {
					if (prefs.contains(SWAMPATTACK_UPSELL))
						editor.remove(SWAMPATTACK_UPSELL);
				}	
				
				// The value is read as a JSON array and stored as its string form.
				if (ext.has(JIGTY_URL)) {
					editor.putString(JIGTY_URL, RESTClient.getJsonArray(ext, JIGTY_URL).toString());
				} else {
					if (prefs.contains(JIGTY_URL))
						editor.remove(JIGTY_URL);
				}	
				
				putOrRemoveString(prefs, editor, useApps2, ext, PUZZLES_DOWNLOAD_BASE_URL, true);

				// Each fHC field is stored under an "fHC-" prefixed key. A malformed fHC object is
				// printed and skipped, leaving the earlier values in place.
				if (ext.has("fHC")) {
					try {
						JSONObject fHCJson = ext.getJSONObject("fHC");
						putOrRemoveString(prefs, editor, useApps2, fHCJson, "t", "fHC-t", true);
						putOrRemoveString(prefs, editor, useApps2, fHCJson, "nCT", "fHC-nCT", true);
						putOrRemoveString(prefs, editor, useApps2, fHCJson, "mS", "fHC-mS", true);
						putOrRemoveString(prefs, editor, useApps2, fHCJson, "d", "fHC-d", true);
						putOrRemoveString(prefs, editor, useApps2, fHCJson, "tS", "fHC-tS", true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (prefs.contains("fHC-t"))
						editor.remove("fHC-t");
					if (prefs.contains("fHC-nCT"))
						editor.remove("fHC-nCT");
					if (prefs.contains("fHC-mS"))
						editor.remove("fHC-mS");
					if (prefs.contains("fHC-d"))
						editor.remove("fHC-d");
					if (prefs.contains("fHC-tS"))
						editor.remove("fHC-tS");
				}
				
				if (ext.has("lRR")) {
					try {
						JSONObject lRRJson = ext.getJSONObject("lRR");
						putOrRemoveString(prefs, editor, useApps2, lRRJson, "i", "lRR-i", true);
						putOrRemoveString(prefs, editor, useApps2, lRRJson, "u", "lRR-u", true);
						putOrRemoveString(prefs, editor, useApps2, lRRJson, "c", "lRR-c", true);
						putOrRemoveString(prefs, editor, useApps2, lRRJson, "r", "lRR-r", true);
						putOrRemoveString(prefs, editor, useApps2, lRRJson, "d", "lRR-d", true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (prefs.contains("lRR-i"))
						editor.remove("lRR-i");
					if (prefs.contains("lRR-u"))
						editor.remove("lRR-u");
					if (prefs.contains("lRR-c"))
						editor.remove("lRR-c");
					if (prefs.contains("lRR-r"))
						editor.remove("lRR-r");
					if (prefs.contains("lRR-d"))
						editor.remove("lRR-d");
				}

				if (ext.has("rB9L")) {
					editor.putString("rB9L", ext.getString("rB9L"));
				} else {
					if (prefs.contains("rB9L"))
						editor.remove("rB9L");
				}
			}
			// With no "f" object, firebaseDisabled is forced to false. With an "f" object that
			// lacks "d", the stored value is left as it was.
			if (jsonObjTmp.has("f")) {
				try {
					JSONObject f = jsonObjTmp.getJSONObject("f");
					if (f.has("d")) {
						editor.putBoolean("firebaseDisabled", f.getBoolean("d"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				editor.putBoolean("firebaseDisabled", false);
			} 
			
			
			if (jsonObjTmp.has(REWARD_TARGET_GAMES)) {
				editor.putString(REWARD_TARGET_GAMES, RESTClient.getJsonArray(jsonObjTmp, REWARD_TARGET_GAMES).toString());
			} else {
				if (prefs.contains(REWARD_TARGET_GAMES))
					editor.remove(REWARD_TARGET_GAMES);
			}
			
			if (jsonObjTmp.has(SHARING_PROMO_TEXT)) {
				editor.putString(SHARING_PROMO_TEXT, RESTClient.getJsonArray(jsonObjTmp, SHARING_PROMO_TEXT).toString());
			}
			
			// The data version, Wi-Fi state and download time are stamped only after every part of
			// the response above has been parsed.
			editor.putInt("gridDataVersion", Util.getDataVersion(activityBase));
			editor.putBoolean("lastConnectivityWasWifi", Util.isOnWifi(activityBase));
			editor.putLong("lastGridDownload", System.currentTimeMillis());
			// The video list goes to a data file, and its timestamp is set only when the file
			// write succeeds. A write failure keeps the previous file and timestamp.
			if (jsonObjTmp.has(JSON_VIDEO_LIST)) {
				try {
					Util.storeData(activityBase, JSON_VIDEO_LIST, jsonObjTmp
							.getString(JSON_VIDEO_LIST));
					editor.putLong(PREFS_VIDEO_LIST_TIMESTAMP, System.currentTimeMillis());
				} catch (IOException e1) {
					// ignored
				}
			}
			long vgTs = activityBase.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getLong(PREFS_VIDEO_LIST_TIMESTAMP, 0);
			if (jsonObjTmp.has(JSON_IMAGE_SHARING_LIST)) {
				editor.putString(JSON_IMAGE_SHARING_LIST, jsonObjTmp.getString(JSON_IMAGE_SHARING_LIST));
			} else {
				if (prefs.contains(JSON_IMAGE_SHARING_LIST))
					editor.remove(JSON_IMAGE_SHARING_LIST);
			}
			if (jsonObjTmp.has(JSON_VIDEO_SHARING_LIST)) {
				editor.putString(JSON_VIDEO_SHARING_LIST, jsonObjTmp.getString(JSON_VIDEO_SHARING_LIST));
			} else {
				if (prefs.contains(JSON_VIDEO_SHARING_LIST))
					editor.remove(JSON_VIDEO_SHARING_LIST);
			}
			if (jsonObjTmp.has(JSON_VIDEO_SENDING_LIST)) {
				editor.putString(JSON_VIDEO_SENDING_LIST, jsonObjTmp.getString(JSON_VIDEO_SENDING_LIST));
			} else {
				if (prefs.contains(JSON_VIDEO_SENDING_LIST))
					editor.remove(JSON_VIDEO_SENDING_LIST);
			}
			if (jsonObjTmp.has(JSON_LINK_SHARING_LIST)) {
				editor.putString(JSON_LINK_SHARING_LIST, jsonObjTmp.getString(JSON_LINK_SHARING_LIST));
			} else {
				if (prefs.contains(JSON_LINK_SHARING_LIST))
					editor.remove(JSON_LINK_SHARING_LIST);
			}
			if (jsonObjTmp.has(JSON_INVITE_SHARING_LIST)) {
				editor.putString(JSON_INVITE_SHARING_LIST, jsonObjTmp.getString(JSON_INVITE_SHARING_LIST));
			} else {
				if (prefs.contains(JSON_INVITE_SHARING_LIST))
					editor.remove(JSON_INVITE_SHARING_LIST);
			}

			if (jsonObjTmp.has(JSON_TOILET_PAPER_TEXTURE_LINK)) {
				editor.putString(JSON_TOILET_PAPER_TEXTURE_LINK, jsonObjTmp.getString(JSON_TOILET_PAPER_TEXTURE_LINK));
			} else {
				if (prefs.contains(JSON_TOILET_PAPER_TEXTURE_LINK))
					editor.remove(JSON_TOILET_PAPER_TEXTURE_LINK);
			}
			
			// Unlike the sharing lists above, these values and the age-screen flags below are only
			// overwritten, never removed when absent.
			if (jsonObjTmp.has(JSON_INFO_SHOP_URL)) {
				editor.putString(JSON_INFO_SHOP_URL, jsonObjTmp.getString(JSON_INFO_SHOP_URL));
			} 
			
			if (jsonObjTmp.has(JSON_INFO_WEBSITE_URL)) {
				editor.putString(JSON_INFO_WEBSITE_URL, jsonObjTmp.getString(JSON_INFO_WEBSITE_URL));
			}

			if (jsonObjTmp.has(JSON_AGE_SCREEN)) {
				editor.putBoolean(JSON_AGE_SCREEN, jsonObjTmp.getBoolean(JSON_AGE_SCREEN));
			}

			if (jsonObjTmp.has(JSON_AGE_SCREEN_RECORDING)) {
				editor.putBoolean(JSON_AGE_SCREEN_RECORDING, jsonObjTmp.getBoolean(JSON_AGE_SCREEN_RECORDING));
			}
			
			if (jsonObjTmp.has(JSON_AGE_OPT_IN)) {
				editor.putBoolean(JSON_AGE_OPT_IN, jsonObjTmp.getBoolean(JSON_AGE_OPT_IN));
			}
			
			if (jsonObjTmp.has(JSON_ACTIVE_EVENT_GROUPS)) {
				editor.putString(JSON_ACTIVE_EVENT_GROUPS, RESTClient.getJsonArray(jsonObjTmp, JSON_ACTIVE_EVENT_GROUPS).toString());
			}
			
			String eventsUrlOverride = null;
			if (jsonObjTmp.has("e")) {
				JSONObject e = jsonObjTmp.getJSONObject("e");
				if (e.has("eU")) {
					eventsUrlOverride = e.getString("eU");
				}
			}
			// Passing null to putString removes the key, so a response without e.eU clears any
			// earlier override.
			editor.putString(JSON_EVENTS_URL_OVERRIDE_PREF, eventsUrlOverride);
			
			if (jsonObjTmp.has(ERROR_REPORT)) {
				JSONObject err = jsonObjTmp.getJSONObject(ERROR_REPORT);
				putOrRemoveString(prefs, editor, useApps2, err, SEND_ERROR_REPORT_ENABLED);
				putOrRemoveString(prefs, editor, useApps2, err, SEND_ANR_REPORT_ENABLED);
			} else {
				if (prefs.contains(SEND_ERROR_REPORT_ENABLED))
					editor.remove(SEND_ERROR_REPORT_ENABLED);
				if (prefs.contains(SEND_ANR_REPORT_ENABLED))
					editor.remove(SEND_ANR_REPORT_ENABLED);
			}
			
			// The PREFS_FB values are committed through their own editor, only after the age gate
			// is confirmed. Any failure in this block is ignored.
			try {
				if (FunNetworks.isAgeGateConfirmed(activityBase)) {
					SharedPreferences fbPrefs =  activityBase.getSharedPreferences(PREFS_FB, Context.MODE_PRIVATE);
					SharedPreferences.Editor editorFb = fbPrefs.edit();
					if (jsonObjTmp.has(FB_USER_DATA)) {
						JSONObject uD = jsonObjTmp.getJSONObject(FB_USER_DATA);
						putOrRemoveString(fbPrefs, editorFb, useApps2, uD, FB_USER_DATA_AGE_RANGE);
						putOrRemoveString(fbPrefs, editorFb, useApps2, uD, FB_USER_DATA_GENDER);
					} else {
						if (fbPrefs.contains(FB_USER_DATA_AGE_RANGE)) {
							editorFb.remove(FB_USER_DATA_AGE_RANGE);
						}
						if (fbPrefs.contains(FB_USER_DATA_GENDER)) {
							editorFb.remove(FB_USER_DATA_GENDER);
						}
					}
					editorFb.commit();
				}
			} catch (Exception e) {
				// ignored
			}

			
			// The full response is kept as two data files rather than a pref entry, and any older
			// copy under the same pref key is dropped.
			if (prefs.contains(FILE_JSON_RESPONSE))
				editor.remove(FILE_JSON_RESPONSE);		
			Util.storeData(activityBase, FILE_JSON_RESPONSE, jsonObjTmp.toString());
			Util.storeData(activityBase, FILE_JSON_RESPONSE_UNITY, jsonObjTmp.toString());
			// This is the single commit for everything staged since the request. Later writes use
			// fresh editors.
			editor.commit();
			
			// A generatedUdid in the response means the backend assigned new ids. The cached ids
			// and the .uid and .udid files, in the app's data folder and in external storage when
			// it is writable, are deleted, so the next Util lookup builds them again.
			if (jsonObj.has("generatedUdid")) {
				logActivityEvent(activityBase, "udid-changed");
				logGridEvent(activityBase, "udid-change", null, null);
				Util.clearCachedDIDs();
				File uidFile = new File(new File(activityBase.getFilesDir(), "data"), ".uid");
				File udidFile = new File(new File(activityBase.getFilesDir(), "data"), ".udid");
				uidFile.delete();
				udidFile.delete();
				if (Util.isExternalStorageWritable()) {
					File externalFolder = new File(Environment.getExternalStorageDirectory(), "Android");
					File uidFileExt = new File(externalFolder, ".uid");
					File udidFileExt = new File(externalFolder, ".udid");
					uidFileExt.delete();
					udidFileExt.delete();
				}
				shouldDownloadAgainForNewUdid = true;
				// The commit above set lastGridDownload to now. This restores the values sent with
				// this request, so the repeat download uses the same timestamps under the new id.
				SharedPreferences wheelPrefs =  activityBase.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
				Editor wheelEditor = wheelPrefs.edit();
				wheelEditor.putLong("lastGridDownload", lastGridDownload);
				wheelEditor.putLong("newsTs", newsTs);
				wheelEditor.commit();

				// FunNetworks gets the id that Util now reports, after the caches and files were
				// cleared.
				FunNetworks.setUDID(Util.getUdid(activityBase));
				
				// The generated-id event carries the ids from before the change, as p1 and p2, and
				// is sent at once with force.
				BigQueryEvent.Builder bqeBuild = new BigQueryEvent.Builder("generated-id",  "device-id");
				bqeBuild.addParam("res", getGts(activityBase));
				bqeBuild.addParam("p1", udidAndUid.first);
				bqeBuild.addParam("p2", udidAndUid.second);
				bigQueryTracker.addEvent(bqeBuild.build(activityBase), true);
				bigQueryTracker.sendEventsIfReady(true, true);
			}
			
			// The wheel rewards go to the wheel prefs file only when both values are present. They
			// are never removed here.
			if (jsonObjTmp.has("wheelRewardNormal") && jsonObjTmp.has("wheelRewardPush")) {
				SharedPreferences spinPrefs = activityBase.getSharedPreferences(PREFS_WHEEL, Activity.MODE_PRIVATE);
				Editor wheelEditor = spinPrefs.edit();
				wheelEditor.putString("wheelRewardNormal", jsonObjTmp.getString("wheelRewardNormal"));
				wheelEditor.putString("wheelRewardPush", jsonObjTmp.getString("wheelRewardPush"));
				wheelEditor.commit();
			}
			
			// The flag is cleared before finRunnable, so GridSetup's finish handler already sees
			// loading as false.
			gridLoading = false;
			
			// Runs even when a repeat download will follow for a new id, so GridSetup is told the
			// download has finished before that repeat starts.
			finRunnable.run();
			
			// When a repeat download follows, the tracker, the downloaded callback, the button
			// caching, the helper refresh and the connectivity probes are all skipped for this
			// response.
			if (!shouldDownloadAgainForNewUdid) {

				bigQueryTracker.onGridLoad();
				
				if (gridDownloadedCallback != null) {
					final boolean firstAppStartFinal = firstAppStart;
					// firstInstall comes from the response, defaulting to false, and is reported
					// together with the caller's firstAppStart.
					final boolean firstInstall = jsonObj.optBoolean("firstInstall");
					if (activityBase instanceof Activity) {
						activityBase.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SharedPreferences prefs = activityBase.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
								String videoGalleryB = prefs.getString(PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP, "");
								String videoGalleryBshown = prefs.getString(PREFS_VIDEO_GALLERY_BADGE_SHOWN_TIMESTAMP, "");
								// If the badge that was last shown has the same timestamp as the
								// stored badge, the badge text is cleared before the callback sees
								// the new data.
								if (!videoGalleryBshown.equals("")) {
									if (videoGalleryBshown.equals(videoGalleryB)) {
										prefs.edit().putString(PREFS_VIDEO_GALLERY_BADGE, "").commit();
									}
								}
								gridDownloadedCallback.onGridDownloaded(firstInstall, firstAppStartFinal);
							}
						});
					}
				}
				
				// An image already in the cache is skipped. Otherwise the fetch is tried, and
				// tried once more if it returns null. A malformed URL throws here and ends in the
				// catch below, which reports it through gridErrorCallback.
				for (final String buttonImageUrl : buttonImageUrls) {
					// check in cache
					if (Util.getFromCache(activityBase, new URL(buttonImageUrl)) == null && Util.fetchToCache(activityBase, new URL(buttonImageUrl)) == null)
						Util.fetchToCache(activityBase, new URL(buttonImageUrl));
				}
				
				if (activityBase instanceof Activity) {
					activityBase.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							init(insta);
						}
					});
				}
				
				// Each URL listed in cT.us is probed on its own thread, and the results are sent
				// as a single connectivity event. An empty or missing list starts no thread.
				try {
					if (jsonObjTmp.has("cT")) {
						JSONObject cT =  jsonObjTmp.getJSONObject("cT");
						if (cT.has("us")) {
							final JSONArray us = cT.getJSONArray("us");
							if (us.length() != 0) {
								// check each listed url and report how it responded
								new Thread() {
									@Override
									public void run() {
										JSONArray resConn = new JSONArray();
										long resT = 0;
										for (int j = 0; j < us.length(); j++) {
											String probeUrl =null;
											try {
												probeUrl = us.getString(j);
											} catch (Exception e) {
											}
											String result = null;
											resT = System.currentTimeMillis();
											try {
												StringBuilder resCode = new StringBuilder();
												// r records "OK" when a body came back, the text
												// placed in resCode when none did, or the exception
												// message on failure. rT is the elapsed time in ms
												// for that URL.
												result = RESTClient.fetchTextFull(probeUrl, null, false, FunNetworks.getUserAgent(), resCode, false, null, true);
												if (result == null) {
													result = resCode.toString();
												} else {
													result = "OK";
												}
											} catch (Exception e) {
												result = e.getMessage();
											}
										    resT = System.currentTimeMillis() - resT;
										    JSONObject o = new JSONObject();
										    try {
												o.put("u", probeUrl);
												o.put("r", result);
												o.put("rT", resT);
											} catch (Exception e) {
												e.printStackTrace();
											}
										    resConn.put(o);
										}
										BigQueryEvent.Builder bqeBuild = new BigQueryEvent.Builder("connectivity", "connectivity");
										bqeBuild.addParam("data", resConn.toString());
										GridManager.bigQueryTracker.addEvent(bqeBuild.build(activityBase));
										GridManager.bigQueryTracker.sendEvents(true);
									}
								}.start();
							}
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	
		} catch (Exception e) {
			// The error message reaches the callback on the UI thread. This covers a missing
			// response, parse failures that abort the commit, and failures after the commit, such
			// as a malformed button URL.
			if (gridErrorCallback != null && activityBase instanceof Activity) {
				final Exception eTmp = e;
				activityBase.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gridErrorCallback.onGridError(eTmp.getMessage());
					}
				});
			}
		} finally {
			// Ad providers are set up again from the stored lists on every exit, unless a repeat
			// download follows. On a failed first try, that repeat handles it instead.
			gridLoading = false;
			if (!shouldDownloadAgainForNewUdid) {
				if (gridSetup != null)
					gridSetup.showGridButton();
				setupAdProviders(adProvidersCallback, activityBase, true);
				setupVideoAdProviders(videoAdProvidersCallback, activityBase, true);
			}
		}
		// The caller's retry loop reads this value. True asks for exactly one more download.
		return shouldDownloadAgainForNewUdid;
	}
	
	/**
	 * Returns true only when the key exists and its value was staged. A key whose getString throws
	 * is printed and counted as missing.
	 */
	private static boolean putStringFromJson(Editor editor, boolean useApps2,
			JSONObject json, String key, String prefKey, boolean adjustUrl) {
		boolean gotKey = false;
		boolean found = json.has(key);
		
		try {
			if (found) {
				if (adjustUrl) {
					editor.putString(prefKey, FunNetworks.adjustUrlForHost(json.getString(key), useApps2));
				} else {
					editor.putString(prefKey, json.getString(key));
				}
				gotKey = true;	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return gotKey;
	}
	
	private static void putOrRemoveString(SharedPreferences prefs, Editor editor, boolean useApps2, JSONObject json, String key) {
		putOrRemoveString(prefs, editor, useApps2, json, key, key, false);
	}
	private static void putOrRemoveString(SharedPreferences prefs, Editor editor, boolean useApps2, JSONObject json, String key, boolean adjustUrl) {
		putOrRemoveString(prefs, editor, useApps2, json, key, key, adjustUrl);
	}
	
	/**
	 * When the key is absent or unreadable, the stored prefKey is removed. The removal is staged
	 * only when prefs already contains it.
	 */
	private static void putOrRemoveString(SharedPreferences prefs, Editor editor, boolean useApps2, JSONObject json, String key, String prefKey, boolean adjustUrl) {
		if(!putStringFromJson(editor, useApps2, json, key, prefKey, adjustUrl)) { 
			if (prefs.contains(prefKey))
				editor.remove(prefKey);
		}
	}
	
	/**
	 * Stamps the current time as gridShownTimestamp and commits at once. It always returns false.
	 */
	public static boolean markGridShown(Context ctx, boolean finished) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
		Editor editor = prefs.edit();
		
		editor.putLong("gridShownTimestamp", System.currentTimeMillis());

		editor.commit();
		return false;
	}
	
	public void setOnGridReadyCallback(OnGridReadyCallback grlcb) {
		this.gridReadyCallback = grlcb;
	}
	
	public void setOnVideoGalleryReadyCallback(OnVideoGalleryReadyCallback vglcb) {
		this.videoGalleryReadyCallback = vglcb;
	}
	
	public void setOnGridDownloadedCallback(OnGridDownloadedCallback gdcb) {
		this.gridDownloadedCallback = gdcb;
	}
	
	public void setOnGridErrorCallback(OnGridErrorCallback gecb) {
		this.gridErrorCallback = gecb;
	}
	
	public static boolean isGridLoading() {
		return gridLoading;
	}
	
	/**
	 * The pending privacy update takes priority: it is marked shown for its version, so the next
	 * call falls through to the regular update, and its URL is returned. The regular updateUrl for
	 * the current data version is returned and then removed, so it is handed out once.
	 */
	public static String getUpdateUrl(Context appContext, boolean increaseCount) {
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		String url;
		if (isPrivacyUpdatePending(appContext)) {
			Editor edit = prefs.edit();
			edit.putBoolean(
					"privacyShown" + prefs.getString("privacyUpdateVersion", ""),
					true);
			edit.commit();
			url = prefs.getString("privacyUpdateUrl", null);
		} else {
			String key = "updateUrl" + Util.getDataVersion(appContext);
			url = prefs.getString(key, null);
			Editor edit = prefs.edit();
			if (prefs.contains(key))
				edit.remove(key);
			edit.commit();
		}
		return url;

	}

	/**
	 * Like getUpdateAction and getUpdateIcon below, this switches to the privacy-update values
	 * while isPrivacyUpdatePending is true. In that case the action is null and the icon is the
	 * fixed string "icon".
	 */
	public static String getUpdateTitle(Context appContext) {
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		String title;
		if (!isPrivacyUpdatePending(appContext)) {
			title = prefs.getString("updateTitle", null);
		} else {
			title = prefs.getString("privacyUpdateTitle", null);
		}
		return title;
	}
	
	public static String getUpdateAction(Context appContext) {
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		String action;
		if (!isPrivacyUpdatePending(appContext)) {
			action = prefs.getString("updateAction", null);
		} else {
			action = null;
		}
		return action;
	}
	
	public static String getUpdateIcon(Context appContext) {
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		String icon;
		if (!isPrivacyUpdatePending(appContext)) {
			icon = prefs.getString("updateIcon", null);
		} else {
			icon = "icon";
		}
		return icon;
	}
	
	
	/**
	 * Pending means all three privacyUpdate keys exist and the flag for this version is not set.
	 * For version "3", the flag checked is "privacyShown3", which getUpdateUrl sets to true.
	 */
	public static boolean isPrivacyUpdatePending(Context appContext) {
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (prefs.contains("privacyUpdateVersion")
				&& prefs.contains("privacyUpdateTitle")
				&& prefs.contains("privacyUpdateUrl")) {
			return !prefs.getBoolean(
					"privacyShown"
							+ prefs.getString("privacyUpdateVersion", ""), false);
		} else {
			return false;
		}
	}
	
	/**
	 * Returns null until a download has stored a gridHtmlUrl, either from the top level or from
	 * the grid object.
	 */
	public static String getGridHtmlUrl(Context appContext) {
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		return prefs.getString("gridHtmlUrl", null);
	}



	
	public static void periodicAdListDownloadMaybe(final Runnable r, final Activity activity) {
		periodicAdListDownloadMaybe(r, activity, false);
	}
	
	/**
	 * These holders are filled by Util.readData from stored response JSON. The -1 initial value of
	 * adProvidersRefreshInMinutes is what periodicAdListDownloadMaybe reads as "disabled" when no
	 * value replaces it.
	 */
	public static class JSONResponse implements NonObfuscatable {
		public Ad ad = new Ad();
		public static class Ad implements NonObfuscatable {
			public float adProvidersRefreshInMinutes = -1;
			public String adListDownloadUrl;
		}
	}
	
	public static class PeriodicAdResponse implements NonObfuscatable {
		public List<String> adProviderPriority = new ArrayList<String>();
		public List<String> fullPageAdProviders = new ArrayList<String>();
	}
	
	/**
	 * A refresh is fetched only when the refresh interval is zero or more, and both the last grid
	 * response file and the last periodic response file are at least that interval old. r runs on
	 * the ad-list thread, and only after a non-null list was stored.
	 */
	public static void periodicAdListDownloadMaybe(final Runnable r, final Activity activity, boolean force) {
		try {
			final JSONResponse response = Util.readData(activity, FILE_JSON_RESPONSE, JSONResponse.class);
			
			// Forcing sets the interval to 0. The age checks then pass for any non-negative age,
			// so a refresh is queued.
			if (force)
				response.ad.adProvidersRefreshInMinutes = 0;
			if (response.ad.adProvidersRefreshInMinutes < 0) {
				return;
			}
			
			final long now = System.currentTimeMillis();
			long sinceGridResponse = now - Util.getDataTimestamp(activity, FILE_JSON_RESPONSE);
			// With adProvidersRefreshInMinutes set to 30, the threshold is 30 × 60 × 1000 =
			// 1,800,000 ms. A grid file younger than that returns without queuing anything.
			if (! (sinceGridResponse < response.ad.adProvidersRefreshInMinutes * 60 *1000)) {
				
				adListExecutor.execute(new Runnable() {
					@Override
					public void run() {

						// This is checked again on the executor thread, but against the same now,
						// so a refresh already stored by an earlier queued job blocks this one.
						long sincePeriodicAdResponse = now - Util.getDataTimestamp(activity, "periodicAdResponse");
						if (! (sincePeriodicAdResponse < response.ad.adProvidersRefreshInMinutes * 60 *1000)) {

							final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
		
							String url = FunNetworks.buildRequestUrl(prefs.getLong("lastGridDownload", 0),
									prefs.getLong("newsTs", 0), FunNetworks.isUseApps2(activity), activity, false, false, null);
		
							// The regular grid request URL is reused with its path switched from
							// the v2 or v3 talkingFriends endpoint to the ads providers endpoint.
							url = url.replace("/rest/talkingFriends/v2/",
									"/rest/ads/providers/v2/");
							url = url.replace("/rest/talkingFriends/v3/",
									"/rest/ads/providers/v2/");
		
							try {
								JSONObject periodicAdList = RESTClient.fetchJsonWithStatus(
										url, null, false,
										FunNetworks.getUserAgent(), new StringBuilder(), false);
		
								if (periodicAdList != null) {
									Util.storeData(activity, "periodicAdResponse", periodicAdList.toString());
									
									r.run();
								}
							} catch (Exception e) {
								// ignored
							}
						}
					}
				});
			}
		} catch (Exception e) {
			// ignored
		}
	}

	public static void setBigQueryTracker(BigQueryTracker bqt) {
		bigQueryTracker = bqt;
	}
	
	/**
	 * Reads prefs only while nothing is cached. A stored value of -1, which is also the default,
	 * caches null, so every call then reads prefs again and returns null.
	 */
	public static Long getGts(Context ctx) {
		if (cachedGts != null) {
			return cachedGts;
		}
		
		setCachedGts(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(PREFS_JSON_GTS, -1));
		
		return cachedGts;
	}

	/**
	 * Negative values map to null, so a negative gts is never cached.
	 */
	private static void setCachedGts(Long gts) {
		cachedGts = gts < 0 ? null : gts;
	}
	
	/**
	 * Sends the event with asap, forceSend and allowMinimal all false.
	 */
	private static void logGridEvent(Context ctx, String eventId, String p2, Long p4) {
		logGridEvent(ctx, eventId, null, p4, false, false, false);
	}
	
	/**
	 * Events are tracked only when FunNetworks.plv is non-null. In that case a missing tracker
	 * raises NullPointerException instead of dropping the event.
	 */
	private static void logGridEvent(Context ctx, String eventId, String p2, Long p4, boolean asap, boolean forceSend, boolean allowMinimal) {
		boolean plv = FunNetworks.plv != null;
		if (plv) {
			if (bigQueryTracker == null) {
				throw new NullPointerException(
						"bqTracker not set! Set bqTracker via GridManager.setBigQueryTracker() before doing anything with GridManager!");
			}

			BigQueryEvent.Builder bqeBuild = new BigQueryEvent.Builder(BQ_EVENT_GID_PROMO_NEWS,  eventId);
			bqeBuild.addParam("res", getGts(ctx));
			bqeBuild.addParam("p2", p2);
			bqeBuild.addParam("p4", p4);
			bigQueryTracker.addEvent(bqeBuild.build(ctx), asap);
			bigQueryTracker.sendEventsIfReady(forceSend, allowMinimal);
		} else {
			new StringBuilder("Not adding event since this app is not using the new grid: gId = ").append(BQ_EVENT_GID_PROMO_NEWS)
					.append(", eId = ").append(eventId);
		}
	}
	
	public interface VideoAdProvidersCallback {
		public void setupVideoAdProviders(final String vdoAdProviderString, boolean wasGridDownloadExecuted);
	}
	
	public interface AdProvidersCallback {
		public void setupAdProviders(final String adProviderString, boolean wasGridDownloadExecuted);
	}
	
	public static interface OnGridReadyCallback {
		void onGridReady();
	}
	
	public static interface OnVideoGalleryReadyCallback {
		void onVideoGalleryReady();
	}
	
	/**
	 * onGridDownloaded runs on the UI thread after a successful download that needs no repeat.
	 * loadingStarted runs on the download thread at the start of every try.
	 */
	public static interface OnGridDownloadedCallback {
		void onGridDownloaded(boolean firstInstall, boolean bFirstTimeDownload);
		void loadingStarted();
	}
	
	public static interface OnGridErrorCallback {
		void onGridError(String err);
	}
}

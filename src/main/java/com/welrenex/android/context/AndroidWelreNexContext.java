/*
 * Answers the engine's questions about the device and builds a render engine for each kind of ad.
 * The device getters read system services and Build each time they are called; only the
 * application context and the main-thread handler are kept. The VAST factory parses the XML, swaps
 * in the media file as VIDEO_URL, merges the impression URLs and hands the result to a video
 * engine. createRequestingWebView returns at once and reports later, on the main thread, through
 * its callback.
 */
package com.welrenex.android.context;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.welrenex.context.WelreNexContext;
import com.welrenex.highlander.engine.EngineListener;
import com.welrenex.highlander.engine.JavascriptRedirectSolicitEngine.JavascriptLoadedAd;
import com.welrenex.highlander.engine.render.RenderEngine;
import com.welrenex.highlander.engine.render.RenderEngineListener;
import com.welrenex.highlander.exception.HighlanderException;
import com.welrenex.highlander.utils.TrackingURLs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import llc.ufwa.concurrency.Callback;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

/**
 * The ad engine's device on Android. The app asks for no location or phone permission, so the location is "not
 * found" and the IMEI empty; the advertising id is empty where the service is missing. Render engines: a web page
 * (AD_URL), an MRAID page (its markup, AD_HTML), an image (IMAGE_URL), a video (VIDEO_URL) and a VAST ad (VAST_XML,
 * read by the MRAID/VAST library's VAST model, played as a video).
 */
public class AndroidWelreNexContext implements WelreNexContext {

	private final Context context;
	/**
	 * Bound to the main looper when this object is made, so web-view work can be posted to the
	 * thread Android requires for WebView.
	 */
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	public AndroidWelreNexContext(Context context) {
		// Only the application context is kept, so this long-lived object does not hold on to an
		// activity.
		this.context = context.getApplicationContext();
	}

	@Override
	public File getPrivateDir(String name) {
		return context.getDir(name, Context.MODE_PRIVATE);
	}

	@Override
	public boolean isTablet() {
		// The mask pulls out the screen-size bits. Large and xlarge count as a tablet; small,
		// normal and undefined do not.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public Handler getMainThreadHandler() {
		return mainThreadHandler;
	}

	@Override
	public String getUserAgent() {
		return WebSettings.getDefaultUserAgent(context);
	}

	@Override
	public String getBuild() {
		return Build.MODEL;
	}

	private NetworkInfo network() {
		// Returns null when there is no active network; both callers check for that.
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	@Override
	public boolean isNetworkConnected() {
		NetworkInfo network = network();
		return network != null && network.isConnected();
	}

	@Override
	public String getAdID() {
		try {
			// This is a blocking call. Any exception, such as the service being missing or the
			// call being made on the main thread, gives "".
			return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public int[] getScreenWidthAndHeight() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// A dimension that is not positive is reported as -1, so a width of 0 gives -1.
		return new int[] { metrics.widthPixels > 0 ? metrics.widthPixels : -1, metrics.heightPixels > 0 ? metrics.heightPixels : -1 };
	}

	@Override
	public Map<String, String> getLocation() {
		Map<String, String> location = new HashMap<String, String>();
		location.put("GPS_FOUND", "false");
		location.put("GPS_LAT", "");
		location.put("GPS_LONG", "");
		return location;
	}

	@Override
	public String getNetworkType() {
		NetworkInfo network = network();
		if (network == null) {
			return "";
		}
		// Any connected type that is not Wi-Fi, including ethernet, is reported as "mobile".
		return network.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	@Override
	public String getCarrier() {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no telephony service gets "" instead of a failure.
		return telephony == null ? "" : telephony.getNetworkOperatorName();
	}

	@Override
	public String getAppName() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	@Override
	public String getIMEI() {
		return "";
	}

	@Override
	public String getDeviceMake() {
		return Build.BRAND;
	}

	@Override
	public String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	@Override
	public String getDeviceProduct() {
		return Build.PRODUCT;
	}

	@Override
	public String getDeviceModel() {
		return Build.MODEL;
	}

	@Override
	public String getDeviceOperatingSystem() {
		return "Android";
	}

	@Override
	public String getDeviceOSVersion() {
		return Build.VERSION.RELEASE;
	}

	@Override
	public String getDeviceOSVersionName() {
		return Build.VERSION.CODENAME;
	}

	@Override
	public String getPackageName() {
		return context.getPackageName();
	}

	@Override
	public String getIOSIDV() {
		return "";
	}

	@Override
	public String getAndroidID() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public RenderEngine createURLWebRenderEngine(WelreNexContext welreNexContext, Map<String, String> properties,
			RenderEngineListener listener) throws HighlanderException {
		// The factories pass the stored application context, not the welreNexContext argument.
		return new WebPageRenderEngine(context, properties, listener);
	}

	@Override
	public RenderEngine createURLVideoRenderEngine(WelreNexContext welreNexContext, Map<String, String> properties,
			RenderEngineListener listener) throws HighlanderException {
		return new VideoRenderEngine(context, properties, listener);
	}

	@Override
	public RenderEngine createVastRenderEngine(WelreNexContext welreNexContext, Map<String, String> properties,
			RenderEngineListener listener) throws HighlanderException {
		VASTModel vast;
		try {
			// required fails first if VAST_XML is missing or empty. A parse failure is turned into
			// HighlanderException so callers deal with a single type.
			vast = new VASTModel(ViewRenderEngine.required(properties, "VAST_XML"));
		} catch (IOException e) {
			throw new HighlanderException("not a VAST ad", e);
		}
		// A VAST ad with no playable media fails here, before any video engine is made.
		if (vast.getMediaFileUrl() == null) {
			throw new HighlanderException("the VAST ad has no video that plays here");
		}
		// The properties are copied so the caller's map is left unchanged.
		Map<String, String> videoProperties = new HashMap<String, String>(properties);
		videoProperties.put("VIDEO_URL", vast.getMediaFileUrl());
		// its impression URLs join the reply's, up to the four that are fired
		String[] keys = { TrackingURLs.IMP_URL, TrackingURLs.IMP_URL2, TrackingURLs.IMP_URL3, TrackingURLs.IMP_URL4 };
		// next is kept across impressions, so each one takes the next free key. For example, if
		// the reply has IMP_URL and IMP_URL3 and the VAST ad has A, B and C, then A goes to
		// IMP_URL2, B to IMP_URL4, and C is dropped because next reaches 4.
		int next = 0;
		for (String impression : vast.e()) {
			while (next < keys.length && videoProperties.containsKey(keys[next])) {
				next++;
			}
			if (next < keys.length) {
				videoProperties.put(keys[next], impression);
			}
		}
		// The VIDEO_URL set above replaces any VIDEO_URL the reply carried.
		return new VideoRenderEngine(context, videoProperties, listener);
	}

	@Override
	public RenderEngine createImageViewRenderEngine(WelreNexContext welreNexContext, Map<String, String> properties,
			RenderEngineListener listener) throws HighlanderException {
		return new ImageRenderEngine(context, properties, listener);
	}

	@Override
	public RenderEngine createMraidRenderEngine(WelreNexContext welreNexContext, Map<String, String> properties,
			RenderEngineListener listener) throws HighlanderException {
		return new MraidRenderEngine(context, properties, listener);
	}

	@Override
	public RenderEngine createCustomVideoRenderEngine(WelreNexContext welreNexContext, Map<String, String> properties,
			RenderEngineListener listener) throws HighlanderException {
		return new VideoRenderEngine(context, properties, listener);
	}

	/**
	 * Runs the page JAVASCRIPT_FOR_WEBVIEW in a web view on the main thread; once it has loaded, it is the ad, and a
	 * page that fails to load is no ad.
	 */
	@Override
	public void createRequestingWebView(WelreNexContext welreNexContext, final Map<String, String> properties,
			final EngineListener listener, final Callback<Void, JavascriptLoadedAd> onLoaded) throws HighlanderException {
		// The page is checked on the calling thread, so a missing page throws here instead of
		// inside the posted task.
		final String page = ViewRenderEngine.required(properties, "JAVASCRIPT_FOR_WEBVIEW");
		// The web view is created and loaded on the main thread; this method returns before the
		// page has loaded.
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				final WebView webView = new WebView(context);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClient() {
					// Makes sure onLoaded runs once. onPageFinished can also fire after an error,
					// or more than once.
					private boolean done;

					@Override
					public void onPageFinished(WebView view, String url) {
						if (!done) {
							done = true;
							// The loaded web view is handed to the engine, which then owns it; it
							// is not destroyed here.
							onLoaded.call(new JavascriptLoadedAd(true, new WebPageRenderEngine(context, properties, listener, webView)));
						}
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						if (!done) {
							done = true;
							onLoaded.call(new JavascriptLoadedAd(false, null));
							// Destroyed only when loading fails, since nothing else holds this
							// view then.
							webView.destroy();
						}
					}
				});
				// The markup is loaded directly with no base URL.
				webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
			}
		});
	}
}

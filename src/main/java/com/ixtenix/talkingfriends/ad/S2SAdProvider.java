/*
 * Shows server-to-server banner ads in MRAID web views. requestFreshAd runs a JavaScript template
 * through S2SProtocol.execJS, and the JS interface reports trackers, a fingerprint, a failure or
 * ad HTML. loadAd builds a pending view on the UI thread. ContentHeightPoller waits for that
 * view's content, stamps lastAdReceived and signals adReceivedCond, and requestFreshAd, waiting on
 * that condition, reports a new ad when lastAdReceived differs from lastAdDelivered.
 * switchToActive promotes the pending view and fires its impression trackers, and switchedToIdle
 * destroys the active view. The currentViews monitor guards the two views, and adReceivedLock
 * guards the timestamps.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import o7.org.nexage.sourcekit.mraid.MRAIDBrowser;
import o7.org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import o7.org.nexage.sourcekit.mraid.MRAIDView;
import o7.org.nexage.sourcekit.mraid.MRAIDViewListener;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDHtmlProcessor;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDLog;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import o7.org.nexage.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class S2SAdProvider extends AdProviderBase implements S2SProtocol.JSCallback, MRAIDNativeFeatureListener, MRAIDViewListener {
	
	private static final String TAG = S2SAdProvider.class.getName();
	
	// holds the active and the pending ad view
	private class CurrentViews {
		/**
		 * loadActualAd creates pendingView, and switchToActive moves it into activeView; every
		 * access goes through the holder's monitor.
		 */
		O7MRAIDView activeView, pendingView;
	}
	
	private CurrentViews currentViews = new CurrentViews();
	
	private ReentrantLock adReceivedLock = new ReentrantLock();
	private Condition adReceivedCond = adReceivedLock.newCondition();
	/**
	 * Both start at 0. A differing pair means an ad was received but not yet handed over.
	 */
	private long lastAdReceived, lastAdDelivered; // -1 marks a failed attempt
	
	/**
	 * A value of 0 makes getFingerPrint fall back to the base value. It is set by the JS interface
	 * or by openBrowser.
	 */
	private int fingerPrint;
	/**
	 * Passed to fireURL as the HTTP user agent of tracker requests; it is assigned in the tracker
	 * callbacks of the JS interface.
	 */
	private String userAgent;
	
	private String params;
	private S2STemplate template;

	public static boolean useBuiltInBrowser() {
		return useBuiltInBrowser;
	}
	
	public static void setDownloadManagerDisabled(boolean state) {
		disableDownloadManager = state;
		MRAIDBrowser.a = !disableDownloadManager;
	}

	/**
	 * Read by the openBrowser override built in the constructor.
	 */
	static boolean useBuiltInBrowser = true;
	static boolean disableDownloadManager = false;
	
	/**
	 * Holds the trackers of one ad. The global MRAID log level is reset on every construction from
	 * the manager's debug mode.
	 */
	private class O7MRAIDView extends MRAIDView {

		public O7MRAIDView(Context context, String baseURL, String data,
				String[] supportedNativeFeatures,
				MRAIDViewListener viewListener,
				MRAIDNativeFeatureListener nativeFeatureListener) {
			super(context, baseURL, data, supportedNativeFeatures, viewListener, nativeFeatureListener);
			if (adManager.isInDebugMode()) {
				MRAIDLog.setLoggingLevel(MRAIDLog.LOG_LEVEL.verbose);
			}
			else {
				MRAIDLog.setLoggingLevel(MRAIDLog.LOG_LEVEL.error);
			}
		}

		@Override
		protected Class getRelevantClass() {
			// Returns MRAIDView's class, not this subclass.
			return this.getClass().getSuperclass();
		}
		
		private String[] clickTrackers;
		private String[] impressionTrackers;
		
		/**
		 * Returns at once; the superclass teardown runs 3000 ms later on the main thread, after
		 * cleanUp has already detached the view.
		 */
		@Override
		public void destroy() {
			// delay destroy of the webview
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					O7MRAIDView.super.destroy();
				}
			}, 3000L);
		}
	}
	
	private MRAIDNativeFeatureProvider nativeFeatureProvider;
	/**
	 * Empty, so the feature manager built in the constructor is given no features.
	 */
	public static final String[] SUPPORTED_NATIVE_FEATURES = {};
	
	private String adProvider;
	/**
	 * True only when the template was built; isEnabled reports it.
	 */
	private boolean enabled;

	public S2SAdProvider(BaseAdManager adManager, int width,
			String adProvider, String providerTemplate, String params) {

		super(adManager, width);
		
		this.adProvider = adProvider;
		this.params = params;		
		alwaysHide = true;
		name = "s2s:" + adProvider;
		
		// An IOException leaves enabled false, but construction still finishes.
		try {
			template = S2STemplate.makeS2STemplate("banner", adProvider, providerTemplate);
			enabled = true;
		} catch (IOException ie) {
			logException(ie);
		}
		
		MRAIDNativeFeatureManager s = new MRAIDNativeFeatureManager(adManager.getActivity(),
				new ArrayList<String>(Arrays.asList(SUPPORTED_NATIVE_FEATURES)));

		// With the built-in browser, the fingerprint current at click time is stored in the field,
		// so later getFingerPrint calls return it. Otherwise an external ACTION_VIEW intent opens
		// the URL.
		nativeFeatureProvider = new MRAIDNativeFeatureProvider(adManager.getActivity(), s) {
			@Override
			public void openBrowser(String url) {
				if (useBuiltInBrowser()) {
					fingerPrint = S2SAdProvider.this.getFingerPrint(); // just record the current value
					super.openBrowser(url);
				}
				else {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					adManager.getActivity().startActivity(i);
				}
			}
		};
	}
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}	

	@Override
	public void setup() {
	}
	
	/**
	 * On the UI thread, removes the view's parent (the top-level layout) from its grandparent.
	 * destroy runs in finally, so it also runs when the view was never attached.
	 */
	private void cleanUp(O7MRAIDView view) {
		if (view != null) {
			adManager.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						View container = (View) view.getParent();
						if (container == null) {
							return;
						}
						ViewGroup grandparent = (ViewGroup) container.getParent();
						if (grandparent == null) {
							return;
						}
						grandparent.removeView(container);
					}
					finally {
						view.destroy();
					}
				}
			});
		}
	}

	/**
	 * Destroys the active view and clears it.
	 */
	@Override
	protected void switchedToIdle() {
		super.switchedToIdle();
		synchronized (currentViews) {
			logStatus("switchedToIdle = " + currentViews.activeView);
			cleanUp(currentViews.activeView);
			currentViews.activeView = null;
		}
	}

	@Override
	protected void switchToActive() {
		super.switchToActive();
		synchronized (currentViews) {
			currentViews.activeView = currentViews.pendingView;
			currentViews.pendingView = null;
			logStatus("switchToActive = " + currentViews.activeView);
			fireImpressionTrackers(currentViews.activeView.impressionTrackers, userAgent);
		}
	}
	
	/**
	 * The constructor schedules the poller 250 ms ahead. Each instance runs once and keeps polling
	 * by constructing a successor.
	 */
	private class ContentHeightPoller implements Runnable {
		
		private MRAIDView mraidView;
		private WebView wv;
		
		ContentHeightPoller(MRAIDView mraidView, WebView wv) {
			this.mraidView = mraidView;
			this.wv = wv;
			new Handler(Looper.getMainLooper()).postDelayed(this, CONTENT_HEIGHT_CHECK_MILLIS);
		}
		
		static final int CONTENT_HEIGHT_CHECK_MILLIS = 250;

		@Override
		public void run() {
			
			// check if the view is still the pending one
			synchronized (currentViews) {
				// Stops if the view was replaced, cleaned up or promoted in the meantime.
				if (mraidView != currentViews.pendingView) {
					return;
				}
			}
			
			logStatus("getContentHeight = " + wv.getContentHeight());
			
			// Re-polls while the height is 0 and ads are visible. When ads are hidden it stops and
			// signals without a new timestamp.
			if (wv.getContentHeight() == 0 && adManager.adsVisible()) {
				new ContentHeightPoller(mraidView, wv);
			}
			else {
				adReceivedLock.lock();
				try {
					// -1 marks a failed attempt
					if (lastAdReceived != -1 && wv.getContentHeight() > 0) {
						lastAdReceived = System.currentTimeMillis();
					}
					adReceivedCond.signal();
				} finally {
					adReceivedLock.unlock();
				}
			}
		}
	}
	
	@Override
	public void mraidViewLoaded(MRAIDView view, final String url) {	
		// mraid ad done loading.

		logStatus("mraidViewLoaded = " + url);
		
		WebView wv = view.getCurrentWebView();
		// Polls the web view that is current at load time.
		new ContentHeightPoller(view, wv);
	}
	
	/**
	 * Rejects the data when MRAIDHtmlProcessor.a returns null for it. It must not run on the UI
	 * thread: there runOnUiThread would run inline and signal before the await. An interrupt still
	 * returns true.
	 */
	private boolean loadActualAd(final String data, final String[] clickTrackers, final String[] impressionTrackers) {
		
		if (MRAIDHtmlProcessor.a(data) == null) {
			return false;
		}
		
		// The lock is held before posting so the UI thread's signal can only come after await
		// releases it.
		ReentrantLock done = new ReentrantLock();
		Condition doneCond = done.newCondition();
		done.lock();
		try {	
			adManager.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					synchronized (currentViews) {
						
						// pitch the current pending view, in case it didn't previously die
						cleanUp(currentViews.pendingView);
						
						currentViews.pendingView = new O7MRAIDView(adManager.getActivity(), null, data, SUPPORTED_NATIVE_FEATURES, S2SAdProvider.this, S2SAdProvider.this);						
						// The top-level layout wraps the MRAID view. getAdView returns it, and
						// cleanUp removes it.
						RelativeLayout topLevel = createTopLevel(currentViews.pendingView);
		
						topLevel.addView(currentViews.pendingView);
						
						// Takes the fingerprint as it stands when the view is built.
						currentViews.pendingView.setFingerPrint(getFingerPrint());
						currentViews.pendingView.clickTrackers = clickTrackers;
						currentViews.pendingView.impressionTrackers = impressionTrackers;
						
						logStatus("setClickTrackers locally      = " + (clickTrackers == null ? "null" : Arrays.asList(clickTrackers)));
						logStatus("setImpressionTrackers locally = " + (impressionTrackers == null ? "null" : Arrays.asList(impressionTrackers)));
								
						setupLayout(topLevel);
						done.lock();
						try {
							doneCond.signal();
						} finally {
							done.unlock();
						}
					}
				}
			});
			
			doneCond.await();
		} catch (InterruptedException e) {
		} finally {
			done.unlock();
		}

		return true;
	}
	
	private String getParams() {
		return params;
	}
	
	/**
	 * Sets both timestamps to -1, so requestFreshAd returns false. It runs on a new thread so
	 * that, when reached from setupURL inside requestFreshAd, it takes the lock only after await
	 * has released it, and the signal is not lost.
	 */
	private void fail() {
		new Thread() {
			@Override
			public void run() {
				adReceivedLock.lock();
				try {
					lastAdDelivered = lastAdReceived = -1;
					adReceivedCond.signal();
				} finally {
					adReceivedLock.unlock();
				}
			}
		}.start();
	}
	
	/**
	 * Fetches the template content with the refresh timeout and fails on null. Otherwise it runs
	 * the content with a fresh JS interface whose tracker fields belong to this request only.
	 */
	private void setupURL() {
		String data = S2SVideoManager.getTemplateContent(AdManager.AD_REFRESH_TIMEOUT, template);
		if (data == null) {
			fail();
			return;
		}
		S2SProtocol.execJS(adManager.getActivity(), data, new S2SProtocol.JSInterface(this) {
			
			// trackers of this request
			private String[] clickTrackers;
			private String[] impressionTrackers;
			
			{
				// Paired with unpinJSInterface in destroy.
				S2SProtocol.pinJSInterface(this);
			}
			
			@JavascriptInterface
			public String getName() {
				return adProvider;
			}
			
			@JavascriptInterface
			@Override
			public String getParams() {
				return S2SAdProvider.this.getParams();
			}

			@JavascriptInterface
			@Override
			public void setClickTrackers(String[] trackers) {
				logStatus("setClickTrackers = " + (trackers == null ? "null" : Arrays.asList(trackers)));
				S2SAdProvider.this.userAgent = userAgent;
				this.clickTrackers = trackers;
			}

			@JavascriptInterface
			@Override
			public void setImpressionTrackers(String[] trackers) {
				logStatus("setImpressionTrackers = " + (trackers == null ? "null" : Arrays.asList(trackers)));
				S2SAdProvider.this.userAgent = userAgent;
				this.impressionTrackers = trackers;
			}
			
			@JavascriptInterface
			@Override
			public void setFingerPrint(int id) {
				logStatus("setFingerPrint = " + id);
				S2SAdProvider.this.fingerPrint = id;
			}
			
			@JavascriptInterface
			@Override
			public void fail() {
				S2SAdProvider.this.fail();
			}
			
            @JavascriptInterface
            @Override
			public void loadAd(final String data) {
				// Runs loadActualAd's blocking wait on qhandler's thread rather than the
				// JavaScript caller's. The trackers are read when the runnable runs.
				qhandler.post(new Runnable() {
					@Override
					public void run() {
						if (!loadActualAd(data, clickTrackers, impressionTrackers)) {
							fail();
						}
					}
				});
			}
			
			@Override
			protected void destroy() {
				super.destroy();
				S2SProtocol.unpinJSInterface(this);
			}			
		});
	}	
	
	@Override
	public boolean requestFreshAd() {
		// Trace: after a load stamps received = T with delivered = 0, the first branch sets
		// delivered = T and returns true. After a failure (-1, -1), both are reset to 0 before a
		// new attempt.
		adReceivedLock.lock();
		try {
		if (lastAdDelivered != lastAdReceived && isValid()) {
			// the pending view is now the active view
			lastAdDelivered = lastAdReceived;
			return true;
		}
		if (lastAdReceived == -1) { // last attempt failed
			if (lastAdDelivered == -1) {
				lastAdDelivered = 0;
			}
			lastAdReceived = 0;
		}
			setupURL();
			// Waits at most AD_REFRESH_TIMEOUT. A timeout records the fail reason. When a new
			// timestamp arrives, the recursive call re-enters the reentrant lock and takes the
			// first branch.
			if (!adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
				failReason = "fail-timeout";
			}
			else if (lastAdDelivered != lastAdReceived) {
				return requestFreshAd(); // check again if there's a new ad
			}
		} catch (InterruptedException e) {
		} finally {
			adReceivedLock.unlock();
		}
		// get rid of the pending view, in case it didn't die
		synchronized (currentViews) {
			cleanUp(currentViews.pendingView);
			currentViews.pendingView = null;
			return false;
		}
	}
	
	@Override
	protected View getAdView() {
		synchronized (currentViews) {
			// Returns the top-level container, not the MRAID view.
			return (currentViews.activeView == null) ? null : (View) currentViews.activeView.getParent();
		}
	}
	
	@Override
	public void loadCancelled() {
		// nop
	}
	
	private boolean isValid() {
		synchronized (currentViews) {
			return currentViews.pendingView != null;
		}
	}

	/**
	 * Ignores a null URL. The GET runs on a new thread with the given user agent and
	 * AD_REFRESH_TIMEOUT as both connect and socket timeouts. The body is consumed only on status
	 * 200, errors are logged, and the connection manager is always shut down.
	 */
	public static void fireURL(final String url, final String userAgent) {
		if (url == null) {
			return;
		}
		new Thread() {
			@Override
			public final void run() {
				logStatus("fireURL, url = " + url);
				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpParams params = httpClient.getParams();
					params.setParameter("http.useragent", userAgent);
					logStatus("fireURL, ua = " + userAgent);
					HttpConnectionParams.setConnectionTimeout(params, (int) AdManager.AD_REFRESH_TIMEOUT);
					HttpConnectionParams.setSoTimeout(params, (int) AdManager.AD_REFRESH_TIMEOUT);
					HttpGet httpGet = new HttpGet(url);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					StatusLine statusLine = httpResponse.getStatusLine();
					logStatus("statusLine = " + statusLine);
					if (statusLine.getStatusCode() != 200) {
						return;
					}
					HttpEntity responseHttpEntity = httpResponse.getEntity();
					if (responseHttpEntity == null) {
						return;
					}
					responseHttpEntity.consumeContent();
				} catch (Exception e) {
					logException(e);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
	
	static void fireImpressionTrackers(String[] impressionTrackers, String userAgent) {
		if (impressionTrackers != null) {
			for (String impressionTracker : impressionTrackers) {
				fireURL(impressionTracker, userAgent);
			}
		}
	}
	
	static void fireClickTrackers(String[] clickTrackers, String userAgent) {
		if (clickTrackers != null) {
			for (String clickTracker : clickTrackers) {
				fireURL(clickTracker, userAgent);
			}
		}		
	}
	
	@Override
	protected void adClicked() {
		super.adClicked();
		
		// may have moved off current ad...
		String[] ct;
		synchronized (currentViews) {
			// Reads the trackers of whichever view is active now; none when no view is active.
			ct = currentViews.activeView == null ? null : currentViews.activeView.clickTrackers;
		}
		fireClickTrackers(ct, userAgent);
	}
	
	// -----------------------------------------------------------------------------------------------
	// MRAIDNativeFeatureListener
	
	@Override
	public void mraidNativeFeatureCallTel(String url) {
		logStatus("mraidNativeFeatureCallTel " + url);
		nativeFeatureProvider.callTel(url);
	}
	@Override
	public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
		logStatus("mraidNativeFeatureCreateCalendarEvent " + eventJSON);
		nativeFeatureProvider.createCalendarEvent(eventJSON);
	}
	@Override
	public void mraidNativeFeaturePlayVideo(String url) {
		logStatus("mraidNativeFeaturePlayVideo " + url);
		nativeFeatureProvider.playVideo(url);
	}
	@Override
	public void mraidNativeFeatureOpenBrowser(String url) {
		logStatus("mraidNativeFeatureOpenBrowser " + url);
		// Opening the browser also counts as a click, which fires the active view's click
		// trackers.
		nativeFeatureProvider.openBrowser(url);
		adClicked();
	}
	@Override
	public void mraidNativeFeatureStorePicture(String url) {
		logStatus("mraidNativeFeatureStorePicture " + url);
		nativeFeatureProvider.storePicture(url);
	}
	@Override
	public void mraidNativeFeatureSendSms(String url) {
		logStatus("mraidNativeFeatureSendSms " + url);
		nativeFeatureProvider.sendSms(url);
	}
	
	// -------------------------------------------------------------------------------------
	// expansion state
	
	@Override
	public void mraidViewExpand(MRAIDView mraidView) {
		// Paired with mraidViewClose, which decrements the menu-disabled count and resumes.
		BaseAdManager.AdManagerCallback callback = BaseAdManager.getAdManagerCallback();
		callback.incMenuDisabled();
		callback.softPause();
	}

	@Override
	public void mraidViewClose(MRAIDView mraidView) {
		BaseAdManager.AdManagerCallback callback = BaseAdManager.getAdManagerCallback();
		callback.decMenuDisabled();
		callback.softResume();
	}

	@Override
	public boolean mraidViewResize(MRAIDView view, int width, int height, int offsetX, int offsetY) {
		logStatus("mraidViewResize [" + offsetX + "," + offsetY + "] (" + width + "x" + height + ")");
		// Resize requests are always refused.
		return false;
	}
	
	@Override
	public String getName() {
		return super.getName() + "-" + adProvider;
	}
	
	@Override
	public int getAdWidth() {
		return getWidth();
	}
	
	@Override
	public int getAdHeight() {
		return getHeight();
	}

	@Override
	public int getScreenWidth() {
		return adManager.getScreenWidth();
	}

	@Override
	public int getScreenHeight() {
		return adManager.getScreenHeight();
	}

	@Override
	public float getDPI() {
		return adManager.getDPI();
	}

	@Override
	public boolean invalidateOnPause() {
		// True only below API level 11.
		return Build.VERSION.SDK_INT < 11;
	}
	
	@Override
	public String toString() {
		return "adProvider = " + "s2s:" + adProvider;
	}
	
	@Override
	public int getFingerPrint() {
		// Prefers a non-zero fingerprint set by the JS interface or openBrowser.
		return fingerPrint != 0 ? fingerPrint : super.getFingerPrint();
	}

	static void logStatus(String status) {
		Log.d(TAG, status);
	}

	static void logException(Exception e) {
		Log.w(TAG, e);
	}
}

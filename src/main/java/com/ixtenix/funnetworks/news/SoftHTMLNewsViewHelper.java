/*
 * Preloads one news creative, either an HTML page in a WebView or an MP4 video downloaded into a
 * local cache, then places it into the container found by includeID when the base class asks to
 * show it. Both preload methods clear the two preload flags and start loading. The WebView client
 * or the download thread sets exactly one flag and fires the NewsLoadedCallback, and showInternal
 * refuses to show unless a flag is set. A click, close or back press goes through the subclass's
 * hideImpl, and markAsShown destroys the WebView and clears the flags, so a new preload is needed
 * before the next show. The request, load and display timestamps feed the timing values sent to
 * the close URL, and display settings come from the stored "jsonResponse" data read into
 * NewsParams.
 */
package com.ixtenix.funnetworks.news;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public abstract class SoftHTMLNewsViewHelper extends AbstractSoftViewHelper
{
	private static final String TAG = SoftHTMLNewsViewHelper.class.getName();

	/**
	 * A raw API level and a raw orientation value that hideInternal uses to give back landscape
	 * after a forced portrait show.
	 */
	public static final int ANDROID_BUILD_GINGERBREAD = 9;
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;

	/**
	 * These flags are written by the WebView client or the download thread. Every path that sets
	 * one clears the other, and each preload call clears both first, so at most one is true.
	 */
	private volatile boolean preloadedHtml = false;
	private volatile boolean preloadedVideo = false;
	private WebView newsWebView;
	/**
	 * Makes the WebView's onLayout run the page's Init() script. showInternal resets it before
	 * attaching the WebView, and any changed layout runs the script again.
	 */
	private boolean jsInitCalled = false;
	/**
	 * Opened in the browser or app when the shown video is touched.
	 */
	private String targetUrl;
	private SurfaceViewInterface surfaceViewInterface;

	private final Activity main;
	private final int includeID;


	public interface SurfaceViewInterface {
		public void hideSurface();
		public void showSurface();
	}


	public synchronized boolean isPreloaded()
	{
		return preloadedHtml || preloadedVideo;
	}

	private NewsLoadedCallback newsLoadedCallback;
	private String appId;

	/**
	 * Returns false without loading when news is already shown or url is null, but appId and the
	 * callback are stored either way. The WebView is built once and reused across preloads until
	 * markAsShown destroys it, and onPageFinished later marks the page as preloaded.
	 */
	public boolean preloadHtml(String appId, final String url, NewsLoadedCallback newsLoadedCallback)
	{
		boolean success = false;
		this.appId = appId;
		this.newsLoadedCallback = newsLoadedCallback;
		if (isShown())
		{
			return success;
		}

		preloadedHtml = false;
		preloadedVideo = false;
		if (url != null)
		{
			success = true;
			newsReportingClient.getReport().logEvent("load-html-start");
			if (newsWebView == null)
			{
				newsWebView = new WebView(main)
				{
					@Override
					protected final void onLayout(boolean changed, int l, int t, int r, int b)
					{
						super.onLayout(changed, l, t, r, b);
						if (changed || !jsInitCalled)
						{
							jsInitCalled = true;
							// Posted rather than run inline so the script call happens after the
							// current layout pass; any exception from loadUrl is swallowed.
							this.post(new Runnable()
							{
								public void run()
								{
									try
									{
										loadUrl("javascript:Init();");
									}
									catch (Exception e)
									{
									}
								}
							});
						}
					}
				};
				newsWebView.setWebViewClient(new O7WebViewClient());
				// On Honeycomb and later the WebView is drawn with a software layer.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					newsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				newsWebView.getSettings().setJavaScriptEnabled(true);
			}
			// Start of the load timing: closeBtnPressed reports creativeLoadedTs minus this value
			// as dtLoad.
			requestTs = System.currentTimeMillis();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				// Page scripts can reach JSInterface under the name "O7" only on API 17 and later.
				newsWebView.addJavascriptInterface(new JSInterface(), "O7");
			}
			newsWebView.loadUrl(url + "&requestTs=" + requestTs);
		}
		return success;
	}

	/**
	 * Returns true only when a background download thread is started. It returns false when news
	 * is shown, videoSrc is null or another download is still running. A call during a running
	 * download clears the flags, but that thread still sets preloadedVideo when it finishes.
	 */
	boolean preloadVideo(final String appId, final String videoSrc, final String impUrl, final String targetUrl, final NewsLoadedCallback callback)
	{
		this.appId = appId;
		this.newsLoadedCallback = callback;
		if (isShown())
		{
			return false;
		}

		preloadedHtml = false;
		preloadedVideo = false;
		videoUrl = videoSrc;
		this.impUrl = impUrl;
		this.targetUrl = targetUrl;
		if (videoUrl != null && !downloading)
		{
			newsReportingClient.getReport().logEvent("load-video-start");
			downloading = true;
			requestTs = System.currentTimeMillis();
			new Thread(new Runnable()
			{
				public void run()
				{
					// A null result means the download failed, so the callback is never fired and
					// a later call may try again, resuming from any partial file.
					if (downloadVideo(videoSrc, false) == null)
					{
						downloading = false;
					}
					else
					{
						// If the video is already flagged as preloaded, the callback is skipped.
						if (preloadedVideo)
						{
							downloading = false;
						}
						else
						{
							creativeLoadedTs = System.currentTimeMillis();
							preloadedVideo = true;
							preloadedHtml = false;
							// The callback runs on the UI thread because this code runs on the
							// download thread.
							main.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if (callback != null)
									{
										callback.onNewsLoaded();
									}
								}
							});
							downloading = false;
						}
					}
				}
			}).start();
			return true;
		}
		return false;
	}

	private class O7WebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView wView, String url)
		{
			if (url.startsWith("o7urlhttp://"))
			{
				url = url.replace("o7urlhttp://", "http://");
			}
			newsReportingClient.getReport().logEvent("creative-click", "promo_type", "news");
			// With the default closeAfterClick of true, a click also closes the news and discards
			// the WebView.
			if (newsParams.news.closeAfterClick)
			{
				hideImpl();
				markAsShown();
			}
			logEvent("NewsScreen", "selected", String.format("%s %s", "download", appId));
			ActionUtils.openUri(main, Uri.parse(url));
			// Returning true stops the WebView from loading the link itself; every link is opened
			// outside through ActionUtils instead.
			return true;
		}

		@Override
		public void onPageFinished(WebView wView, String url)
		{
			// The guard fires the callback once per preload even if onPageFinished is reported
			// again for the same WebView.
			if (!preloadedHtml)
			{
				preloadedHtml = true;
				preloadedVideo = false;
				creativeLoadedTs = System.currentTimeMillis();
				if (newsLoadedCallback != null)
				{
					newsLoadedCallback.onNewsLoaded();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Only the numeric error code is logged, converted to a string.
			newsReportingClient.getReport().logEvent("error", "reason", "web-view-error", "desc", errorCode + "");
		}
	}

	private String impUrl;
	private String videoUrl;
	/**
	 * Keeps a second preloadVideo call from starting a parallel download; it is volatile because
	 * the worker thread clears it.
	 */
	private volatile boolean downloading = false;
	private long requestTs;
	/**
	 * Set when the page finishes or the video download completes.
	 */
	private long creativeLoadedTs;
	/**
	 * Set when showInternal inflates the layout.
	 */
	private long creativeDisplayedTs;

	/**
	 * Methods that page scripts can call. Both only log an event and ignore their argument.
	 */
	public class JSInterface
	{
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void preload(String jsonObject)
		{
			newsReportingClient.getReport().logEvent("preload-native");

		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void imp(String url)
		{
			newsReportingClient.getReport().logEvent("imp-native");
		}
	}

	private final SoftNewsManager.NewsReportingClient newsReportingClient;

	/**
	 * setupParams runs here so the defaults in NewsParams are replaced by the stored settings when
	 * they can be read.
	 */
	public SoftHTMLNewsViewHelper(final Activity main, SoftNewsManager.NewsReportingClient newsReportingClient, int includeId)
	{
		super();
		this.main = main;
		this.newsReportingClient = newsReportingClient;
		this.includeID = includeId;
		setupParams();
	}

	public SoftHTMLNewsViewHelper(final Activity main, int includeId)
	{
		// The activity must implement SoftNewsManager.NewsReportingClient, otherwise this cast
		// throws ClassCastException.
		this(main, (SoftNewsManager.NewsReportingClient) main, includeId);
	}

	@Override
	public boolean canShowInternal()
	{
		return true;
	}

	@Override
	protected void cancelInternal()
	{

	}

	/**
	 * True while showInternal has forced portrait; hideInternal restores landscape and clears it.
	 */
	private boolean rotated = false;

	@Override
	protected void showInternal()
	{
		// The settings are read again on each show, so the close-button delay and back-button
		// rules follow the latest stored data.
		setupParams();
		if (preloadedHtml || preloadedVideo)
		{
			ViewGroup ll;
			// The container is searched in the base class's dialog when one exists, otherwise in
			// the activity; hideInternal uses the same lookup.
			if (getDialog() == null)
			{
				ll = (ViewGroup) main.findViewById(includeID);
			}
			else
			{
				ll = (ViewGroup) getDialog().findViewById(includeID);
			}
			// A container that already has children is treated as occupied, and the show is
			// refused.
			if (ll.getChildCount() > 0)
			{
				newsReportingClient.getReport().logEvent("container-full");
				reportWontShow();
				return;
			}

			File videoFile = null;
			if (preloadedVideo)
			{
				// With check true this only returns a cached file whose ".sd" marker exists;
				// nothing is downloaded on the UI thread.
				videoFile = downloadVideo(videoUrl, true);
				if (videoFile == null)
				{
					reportWontShow();
					return;
				}
			}
			//In case of landscape orientation...
			if (main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					&& main.getString(R.string.scaleFactor).equals("1.0"))
			{
				// This applies only in landscape with a scale factor of "1.0". Other scale factors
				// keep landscape and get the resized placeholder below.
				rotated = true;
				main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			if (getDialog() == null)
			{
				main.getLayoutInflater().inflate(R.layout.news_html_fullscreen, ll);
			}
			else
			{
				getDialog().getLayoutInflater().inflate(R.layout.news_html_fullscreen, ll);
			}
			creativeDisplayedTs = System.currentTimeMillis();
			// The close button starts hidden; the delayed task below reveals it.
			ll.findViewById(R.id.closeNewsHtml).setVisibility(View.GONE);
			ll.findViewById(R.id.closeNewsHtml).setOnTouchListener(new ButtonOnActionTouchListener()
			{
				@Override
				public void onRelease(View v, MotionEvent event)
				{
					super.onRelease(v, event);
					closeBtnPressed();
				}
			});
			final ViewGroup container = ll;
			// The delay is closeButtonDelaySeconds times 1000 ms, so the default of 1 gives 1000
			// ms and 3 gives 3000 ms. Nothing is revealed if the news was hidden by then.
			ll.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (isShown())
					{
						if (container != null && container.findViewById(R.id.closeNewsHtml) != null)
						{
							container.findViewById(R.id.closeNewsHtml).setVisibility(View.VISIBLE);
							// Lets the back button close the news once the delay has passed, when
							// backButtonObeysCloseButtonDelay is set.
							backButtonEnabled = true;
						}
					}
				}
			}, newsParams.news.closeButtonDelaySeconds * 1000);
			// Reset so the reattached WebView's next layout runs Init() again.
			jsInitCalled = false;

			// get root container; add and show webview
			ViewGroup newsWebViewContainer = (ViewGroup) ll.findViewById(R.id.newsWebViewPlaceholder);
			if (newsWebViewContainer == null)
			{
				newsReportingClient.getReport().logEvent("news-web-view-placeholder-null");
				reportWontShow();
				return;
			}
			
			// fix news size in landscape when the scale factor is not 1.0
			if (main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					&& !main.getString(R.string.scaleFactor).equals("1.0"))
			{
				// The placeholder's width becomes two thirds of the screen height, so heightPixels
				// 720 gives a width of 480. The cast requires the placeholder to sit in a
				// RelativeLayout.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) newsWebViewContainer.getLayoutParams();
				DisplayMetrics displayMetrics = new DisplayMetrics();
				main.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				lp.width = Math.round(displayMetrics.heightPixels * (2f / 3f));
				newsWebViewContainer.setLayoutParams(lp);
			}
			RelativeLayout.LayoutParams innerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			if (preloadedHtml)
			{
				if (newsWebView == null)
				{
					newsReportingClient.getReport().logEvent("newsWebView-null");
					reportWontShow();
					return;
				}
				// The same preloaded WebView is attached here; hideInternal detaches it again.
				newsWebViewContainer.addView(newsWebView, innerLp);
			}
			else if (preloadedVideo)
			{
				if (surfaceViewInterface != null)
				{
					// The host hides its own surface while the video plays; hideInternal shows it
					// again.
					surfaceViewInterface.hideSurface();
				}

				final VideoView videoView = new VideoView(main);
				FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				FrameLayout videoLayout = new FrameLayout(main);
				// The frame is opaque black so any area the video does not cover stays black.
				videoLayout.setBackgroundColor(0xff000000);
				videoLayout.setLayoutParams(vlp);
				vlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 17);
				videoView.setLayoutParams(vlp);
				videoLayout.addView(videoView);
				newsWebViewContainer.addView(videoLayout, innerLp);

				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						// The video loops until the news is hidden. The impression GET to impUrl
						// is sent on the QueueDispatcher, and failures are only printed.
						mp.setLooping(true);
						videoView.start();
						if (impUrl != null)
						{
							QueueDispatcher.getInstance().post(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										RESTClient.get(impUrl);
									}
									catch (Exception ex)
									{
										ex.printStackTrace();
									}
								}
							});
						}
					}
				});
				videoView.requestFocus();
				// Plays from the local cached file rather than streaming from videoUrl.
				videoView.setVideoPath(videoFile.getAbsolutePath());
				// Any touch event opens targetUrl after closing the news; returning false leaves
				// the event unconsumed.
				videoView.setOnTouchListener(new View.OnTouchListener()
				{
					public final boolean onTouch(View view, MotionEvent event)
					{
						newsReportingClient.getReport().logEvent("video-creative-click", "promo_type", "news");
						hideImpl();
						markAsShown();
						ActionUtils.openUri(main, Uri.parse(targetUrl));
						return false;
					}
				});
			}
			ll.setVisibility(View.VISIBLE);
			// Copies the "timestamp" preference into "newsTs" in the same "prefs" file, writing 0
			// when "timestamp" is absent.
			main.getSharedPreferences("prefs", 0).edit().putLong("newsTs", main.getSharedPreferences("prefs", 0).getLong("timestamp", 0)).commit();

			notifyNewsShown();
			logEvent("NewsScreen", "NewsShown", appId);
			// hideInternal sets this back to 0.
			newsReportingClient.setNewsShownTime(System.currentTimeMillis());
			newsReportingClient.getReport().logEvent("show");
		}
		else
		{
			newsReportingClient.getReport().logEvent("not-preloaded-yet");
			reportWontShow();
		}
	}

	/**
	 * A hook with no effect here, called on every path where showInternal gives up.
	 */
	public void reportWontShow()
	{

	}

	public void setSurfaceViewInterface(SurfaceViewInterface newSurfaceViewInterface)
	{
		surfaceViewInterface = newSurfaceViewInterface;
	}

	public boolean isRotated()
	{
		return rotated;
	}

	/**
	 * Subclasses decide how the news is hidden. It is called on a click, a close or a back press,
	 * each time before markAsShown if that runs.
	 */
	public abstract void hideImpl();

	@Override
	protected void hideInternal()
	{
		// The host surface is shown again only when the preloaded creative was a video.
		if (preloadedVideo && surfaceViewInterface != null)
		{
			surfaceViewInterface.showSurface();
		}
		backButtonEnabled = false;
		// newsState must be set through setNewsState before the first hide, since its preferences
		// are used here.
		SharedPreferences.Editor stateEditor = newsState.getStatePreferences().edit();
		stateEditor.putLong("timeShown", System.currentTimeMillis());
		stateEditor.commit();
		newsReportingClient.getReport().logEvent("hide");
		// Undoes the portrait lock from showInternal: sensor landscape from API 9, plain landscape
		// before that.
		if (rotated)
		{
			rotated = false;
			if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD)
			{
				main.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			else
			{
				//Set landscape
				main.setRequestedOrientation(0);
			}
		}
		ViewGroup ll;
		if (getDialog() == null)
		{
			ll = (ViewGroup) main.findViewById(includeID);
		}
		else
		{
			ll = (ViewGroup) getDialog().findViewById(includeID);
		}
		ViewGroup webViewPlaceholder = (ViewGroup) ll.findViewById(R.id.newsWebViewPlaceholder);

		// detach webview
		if (webViewPlaceholder != null && newsWebView != null)
		{
			// The WebView is detached before the container is cleared so it has no parent and a
			// later showInternal can add it again.
			webViewPlaceholder.removeView(newsWebView);
		}

		ll.setVisibility(View.GONE);
		// Emptying the container lets the next showInternal pass its occupied-container check.
		if (ll.getChildCount() > 0)
		{
			ll.removeAllViews();
		}
		notifyNewsHidden();
		newsReportingClient.setNewsShownTime(0);
	}

	private boolean backButtonEnabled = false;

	/**
	 * Always returns true, so the back press is consumed even when ignored. For example, within
	 * the close-button delay with default settings, backButtonEnabled is still false and nothing
	 * happens.
	 */
	@Override
	protected boolean onBackPressedInternal()
	{

		if (!this.newsParams.news.disableBackButton && (!this.newsParams.news.backButtonObeysCloseButtonDelay || backButtonEnabled))
		{
			newsReportingClient.getReport().logEvent("back-button");

			// As a close button, back also marks the news shown and reports to the close URL.
			// Otherwise only hideImpl runs, and the preload flags and WebView are kept.
			if (newsParams.news.backButtonActsAsCloseButton)
			{
				closeBtnPressed();
			}
			else
			{
				hideImpl();
			}
		}
		return true;
	}

	private void closeBtnPressed()
	{
		newsReportingClient.getReport().logEvent("close-html-news");
		hideImpl();
		markAsShown();
		logEvent("NewsScreen", "selected", String.format("%s %s", "close", appId));
		SharedPreferences preferences = main.getSharedPreferences("prefs", 0);
		// No report is sent unless a "closeUrl" preference exists. The parameters are appended
		// with "&", so that URL needs a query string.
		final String closeUrl = preferences.getString("closeUrl", null);
		if (closeUrl != null)
		{
			String closeParams = "";
			// With request at 1000, load at 3000, display at 8000 and close at 20000, the values
			// are dtClose=12000, dtWait=5000 and dtLoad=2000.
			long timeOpen = System.currentTimeMillis() - creativeDisplayedTs;
			closeParams += "&dtClose=" + timeOpen;
			long timeWait = creativeDisplayedTs - creativeLoadedTs;
			closeParams += "&dtWait=" + timeWait;
			long timeLoad = creativeLoadedTs - requestTs;
			closeParams += "&dtLoad=" + timeLoad;
			final String finalCloseParams = closeParams;
			QueueDispatcher.getInstance().post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						RESTClient.get(closeUrl + finalCloseParams);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Destroying the WebView makes the next preloadHtml build a new one. It also stores "shown" as
	 * true, marks the reporting session completed and clears both flags.
	 */
	private void markAsShown()
	{
		if (newsWebView != null)
		{
			newsWebView.destroy();
			newsWebView = null;
		}
		SharedPreferences preferences = main.getSharedPreferences("prefs", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("shown", true);
		editor.commit();
		newsReportingClient.getReport().markSessionCompleted();
		preloadedHtml = false;
		preloadedVideo = false;
	}


	/*
	 * Callbacks
	 */
	protected void notifyNewsShown()
	{
	}

	protected void notifyNewsHidden()
	{
	}


	public void onPause()
	{
	}

	public void onResume()
	{
	}


	/**
	 * Caches each video in a "videonews" folder as the URL's hash plus ".mp4", with an empty
	 * sibling ".sd" file marking a complete download. With check true it returns the cached file
	 * only when both exist, and null otherwise without any request. Without check it downloads,
	 * resuming a partial file, and returns it, or null on failure.
	 */
	private File downloadVideo(String urlString, boolean check)
	{
		if (urlString == null)
		{
			return null;
		}

		final File mediaDir = new File(Util.getStorageDir(main), "videonews");
		mediaDir.mkdirs();

		File mediaFile = new File(mediaDir, Util.computeHash(urlString) + ".mp4");
		File finishedFile = new File(mediaFile.getAbsoluteFile() + ".sd");
		// The empty ".nomedia" file keeps the Android media scanner from indexing the folder.
		File nomediaFile = new File(mediaDir, ".nomedia");

		HttpParams httpParams = RESTClient.createParams(false);

		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		try
		{
			if (finishedFile.exists())
			{
				if (mediaFile.exists())
				{
					return mediaFile;
				}
				else
				{
					// A marker without its media file is stale; it is removed and the video is
					// fetched again.
					finishedFile.delete();
				}
			}
			if (check)
			{
				return null;
			}
			HttpUriRequest request = new HttpGet(urlString);
			if (mediaFile.exists())
			{
				// A partial file resumes from its length: 1048576 existing bytes send
				// "bytes=1048576-".
				request.addHeader("Range", "bytes=" + mediaFile.length() + "-");
			}
			try
			{
				nomediaFile.createNewFile();
				HttpResponse response = client.execute(request);
				StatusLine statusLine = response.getStatusLine();
				if (response.getStatusLine().getStatusCode() == 416 /*Requested Range Not Satisfiable*/)
				{
					request.abort();
					// A 416 is treated as the file already holding every byte, so it is marked
					// complete without reading a body.
					finishedFile.createNewFile();
				}
				else if (statusLine.getStatusCode() != HttpStatus.SC_OK && statusLine.getStatusCode() != 206)
				{
					// Other statuses return null and keep any partial file for a later resume.
					request.abort();
					return null;
				}
				else
				{
					HttpEntity entity = response.getEntity();
					if (entity == null)
					{
						throw new IOException("Bad content.");
					}
					BufferedOutputStream out = null;
					try
					{
						BufferedInputStream in = new BufferedInputStream(entity.getContent(), 4096);
						// Append mode is used only so a 206 partial response continues the existing
						// bytes; a 200 response replaces the file.
						out = new BufferedOutputStream(new FileOutputStream(mediaFile, statusLine.getStatusCode() == 206), 4096);
						byte[] buffer = new byte[4096];
						int read = 0;
						while ((read = in.read(buffer)) != -1)
						{
							out.write(buffer, 0, read);
						}
						out.close();
						in.close();
						// The marker is written only after the whole body is copied, so an
						// interrupted copy stays unmarked and is resumed next time.
						finishedFile.createNewFile();
					}
					catch (Throwable t)
					{
						if (out != null)
						{
							try
							{
								out.close();
							}
							catch (IOException closeEx)
							{
							}
						}
						// After a failed copy the entity is released and the error rethrown, so
						// the outer catch returns null.
						entity.consumeContent();
						throw t;
					}
					// the file is complete; a failure while releasing the entity does not invalidate it
					try
					{
						entity.consumeContent();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return null;
			}
		}
		finally
		{
			// The connection manager is shut down on every path, including the early returns.
			client.getConnectionManager().shutdown();
		}
		return mediaFile;
	}

	/**
	 * Defaults used until Util.readData fills the fields from the stored "jsonResponse" data.
	 */
	private static class NewsParams implements NonObfuscatable
	{
		public News news = new News();

		public static class News implements NonObfuscatable
		{
			public boolean disableBackButton = false;
			public long closeButtonDelaySeconds = 1;
			public boolean backButtonActsAsCloseButton = true;
			public boolean backButtonObeysCloseButtonDelay = true;
			public long minTimeBetweenNewsImpressionsSeconds = 60;
			public boolean closeAfterClick = true;
		}
	}

	private NewsParams newsParams = new NewsParams();

	private void setupParams()
	{
		try
		{
			// On IOException the previous settings stay in place; on the first call these are the
			// defaults.
			newsParams = Util.readData(main, "jsonResponse", NewsParams.class);
		}
		catch (IOException e)
		{
		}
	}

	private NewsStateStore newsState;

	public void setNewsState(NewsStateStore newsState)
	{
		this.newsState = newsState;
		// The interval is converted once, so 60 seconds gives 60000 ms. Settings read later by
		// setupParams do not change it.
		newsState.shownIntervalMs = newsParams.news.minTimeBetweenNewsImpressionsSeconds * 1000L;
	}
}

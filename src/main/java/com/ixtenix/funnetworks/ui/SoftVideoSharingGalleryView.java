/*
 * Shows a video gallery inside a container, either as local HTML pages in a configured WebView or,
 * when the resolved redirect URL lacks the "o7internal" marker, by opening that URL outside the
 * app for a result. showInternal picks the redirect from a forced value, then VideoGallery, then a
 * data file. It inflates the layout, sets up the WebView and registers for event -7. hideInternal
 * undoes this, relocks the app's orientation and logs a bucketed count of played videos. The back
 * button first returns the WebView to its start page, then calls the subclass's hideImpl.
 */
package com.ixtenix.funnetworks.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.VideoGallery;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Locale;

import org.springframework.util.FileCopyUtils;

public abstract class SoftVideoSharingGalleryView extends AbstractSoftViewHelper implements EventListener {

	public static final String TAG = SoftVideoSharingGalleryView.class.getName();
	
	private final EventBus eventBus;

	private final Activity main;

	private ViewGroup container;

    /**
     * Counts WebView navigations whose URL contains "play.html"; it is reset on each show and
     * reported in buckets on hide.
     */
    private int flurryVideosWatchedCounter = 0;

	/**
	 * Captured from the orientation at construction; hideInternal uses it to lock back to
	 * landscape or portrait after showInternal unlocks rotation.
	 */
	private boolean landscapeApp;
	
	/**
	 * When set, it takes priority over every other redirect source and makes back close the
	 * gallery directly.
	 */
	private String forcedRedirectUrl;

	private String redirectUrl;
	private WebView webView;
	/**
	 * Start page of the WebView; onBackPressedInternal reloads it when the user has navigated
	 * elsewhere.
	 */
	private String loadUrl;
	
	public static final int REQUEST_CODE_EXTERNAL_VG3 = 193;
	public static final int REQUEST_CODE_EXTERNAL_YOUTUBE = 70;
	
	/**
	 * True only while hideImpl runs from event -7, so a subclass can tell that closing through
	 * isClosingOnPause.
	 */
	private boolean closingOnPause = false;
	
	private final class VideoGalleryChromeClient extends WebChromeClient {
        @Override
        public View getVideoLoadingProgressView() {
            // An empty full-size FrameLayout serves as the video loading view.
            FrameLayout frameLayout = new FrameLayout(main);
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            return frameLayout;
        }
    }
	
	private final class VideoGalleryWebViewClient extends WebViewClient {
		@Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("o7urlhttp://")) {
				url = url.replace("o7urlhttp://", "http://");
				ActionUtils.openUri(main, Uri.parse(url));
				return true;
			} else {
				// Every other URL is loaded in the same WebView, and returning true marks the
				// navigation as handled here.
				view.loadUrl(url);
				if (url.contains("play.html")) {
                    flurryVideosWatchedCounter++;
                }
				return true;
			}
		}
	}

    public SoftVideoSharingGalleryView(Activity main, ViewGroup container, EventBus eventBus) {
        this.main = main;
        this.container = container;
        this.eventBus = eventBus;
        this.landscapeApp = main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        
    }

    public void play(String videoId) {
        play(videoId, null);
    }
    
    public void play(String videoId, String extra) {
        // Does nothing until showInternal has created the WebView. For example, language "en", id
        // "abc" and extra "t=5" give .../vghtml/extract/play.html?lc=en&v=abc&t=5.
        if (webView != null) {
            String url = "file://" + new File(new File(Util.getStorageDir(main), "vghtml/extract"), "play.html").getAbsolutePath()
                    + "?lc=" + Locale.getDefault().getLanguage() + "&v=" + videoId
                    + (extra != null ? "&" + extra : "");
            webView.loadUrl(url);
            
        }
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }
    
    public void setForcedRedirectUrl(String url) {
		this.forcedRedirectUrl = url;
	}

    protected void showInternal() {
        // A container that already has children means the gallery is open, so a second show is
        // ignored; hideInternal empties it again.
        if (container.getChildCount() > 0) {
            return;
        }

        flurryVideosWatchedCounter = 0;
		// Registers for event -7, which hideInternal removes again.
		eventBus.addListener(-7, this);

		redirectUrl = forcedRedirectUrl != null ? forcedRedirectUrl : VideoGallery.getRedirectUrl(main);
        if (redirectUrl == null) {
            // Used only when no redirect came from the forced value or VideoGallery; a missing or
            // empty redirectUrl in the file leaves it null, and read or parse errors are printed
            // and ignored.
            File vgFile = VideoGallery.getDataFile(main);
            if (vgFile.exists()) {
                try {
                    BufferedReader fr = new BufferedReader(new InputStreamReader(new FileInputStream(vgFile), "UTF-8"));
                    String vgDataStr = FileCopyUtils.copyToString(fr);
                    VGData vgData = Util.deserialize(vgDataStr, VGData.class);
                    
                    if (vgData != null && vgData.redirectUrl != null && !vgData.redirectUrl.equals("")) {
                    	redirectUrl = vgData.redirectUrl;
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        }
        if (redirectUrl == null || redirectUrl.contains("o7internal")) {
        	if (redirectUrl != null) {
        		redirectUrl = redirectUrl.replace("o7internal", "");
        	}
        	
        	// When getDialog() returns a dialog, its inflater is used instead of the activity's.
        	if (getDialog() == null)
        	{
        		main.getLayoutInflater().inflate(R.layout.new_video_gallery, container);
        	}
        	else
        	{
	        	getDialog().getLayoutInflater().inflate(R.layout.new_video_gallery, container);
        	}

        	

            webView = (WebView) container.findViewById(R.id.videoGalleryWebView);
            webView.setWebChromeClient(new VideoGalleryChromeClient());
            webView.setWebViewClient(new VideoGalleryWebViewClient());

            webView.getSettings().setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= 17) {
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            if (Build.VERSION.SDK_INT >= 16) {
                webView.getSettings().setAllowFileAccessFromFileURLs(true);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            if (Build.VERSION.SDK_INT >= 21) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            
            // The query carries language, URL-encoded model, SDK and OS release, then the device
            // id; FunNetworks.isUseUid() decides only whether the parameter is named uid or udid.
            String url = "file://" + new File(new File(Util.getStorageDir(main), "vghtml/extract"), "index.html").getAbsolutePath()
                    + "?lc=" + Locale.getDefault().getLanguage() + "&model=" + URLEncoder.encode(Build.MODEL)
                    + "&sdk=" + Build.VERSION.SDK + "&os=" + URLEncoder.encode(Build.VERSION.RELEASE)
                    + (FunNetworks.isUseUid() ? "&uid=" : "&udid=") + FunNetworks.getUdid();
            // Remembered so that back navigation can return to this page.
            loadUrl = redirectUrl != null ? redirectUrl : url;
            webView.loadUrl(loadUrl);

            View closeVideoButton = container.findViewById(R.id.closeVideoGalleryHtml);
            closeVideoButton.setOnTouchListener(new ButtonOnActionTouchListener() {
                @Override
                public void onRelease(View v, MotionEvent e) {
                    super.onRelease(v, e);
                    onBackPressedInternal();
                }
            });
            
            container.setVisibility(View.VISIBLE);
            // Rotation is free while the gallery shows; hideInternal locks it again.
            main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                Analytics.startTimedEvent("VideoGallery");

                // update last shown date
                                SharedPreferences sp = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                                // Copies the current badge timestamp (empty string if none) into
                                // the shown timestamp, marking that badge as seen.
                                sp.edit().putString("videoGalleryBadgeShownTimestamp", sp
                                                .getString("videoGalleryBadgeTimestamp", "")).commit();
		} else {
            // An external redirect opens for a result under REQUEST_CODE_EXTERNAL_YOUTUBE, and no
            // views are inflated.
            ActionUtils.openUriForResult(main, Uri.parse(redirectUrl), REQUEST_CODE_EXTERNAL_YOUTUBE);
        }
    }

    protected void hideInternal() {
        container.setVisibility(View.GONE);
        eventBus.removeListener(-7, this);
        
        if (webView != null) {
            // Replaces the current page with an empty document, so the WebView stays but shows
            // nothing.
            webView.loadData("", "text/html", "utf-8");
        }
        
        // From API 9 the sensor variants allow both landscape (or both portrait) directions; older
        // versions get the fixed ones.
        if (Build.VERSION.SDK_INT >= 9) {
			main.setRequestedOrientation(landscapeApp ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else {
            main.setRequestedOrientation(landscapeApp ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (container.getChildCount() > 0) {
            // Emptying the container lets the next showInternal pass its child check.
            container.removeAllViews();
        }

        // Buckets the count, for example 0 gives "0", 3 gives "1-5", 5 and 14 give "5-15", 15
        // gives "15-50", and 50 gives ">50".
        Analytics.logEvent("VideoGallery", new Object[]{"views",
                flurryVideosWatchedCounter <= 0 ? "0" : flurryVideosWatchedCounter < 5 ? "1-5" :
                        (flurryVideosWatchedCounter < 15 ? "5-15" :
                                (flurryVideosWatchedCounter < 50 ? "15-50" : ">50"))});
        Analytics.endTimedEvent("VideoGallery");
    }

    protected boolean onBackPressedInternal() {
    	
    	if (forcedRedirectUrl != null) {
    		hideImpl();
    	} else if (webView != null && webView.getUrl() != null && !webView.getUrl().contains("index.html") && (redirectUrl == null || !webView.getUrl().contains(redirectUrl.substring(redirectUrl.lastIndexOf("/") + 1)))) {
    		webView.loadUrl(loadUrl);
    	} else {
    		hideImpl();
    	}
        // Back is always reported as handled.
        return true;
    }

    protected void cancelInternal() {
    }

    protected boolean canShowInternal() {
        // The gallery can show only while the device is online.
        return Util.isOnline(main);
    }
    
    public boolean isClosingOnPause() {
        return closingOnPause;
    }
    
    public abstract void hideImpl();

    public void onEvent(int type, Object data) {
        switch (type) {
            case -7:
                // The flag is raised only around this call, so isClosingOnPause is true just while
                // hideImpl runs for this event.
                closingOnPause = true;
                hideImpl();
                closingOnPause = false;
                break;
        }        
    }
    
    /**
     * Shape that Util.deserialize fills from the gallery data file; showInternal reads only
     * redirectUrl.
     */
    public static class VGData implements NonObfuscatable {
		public String redirectUrl;
	}
	

}

package com.welrenex.android.context;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrenex.highlander.engine.render.RenderEngineListener;
import com.welrenex.highlander.exception.HighlanderException;

import java.util.Map;

/**
 * Shows the ad as a web page: the page at AD_URL, or one already loaded. A link followed once the page has loaded is
 * a click and opens in the browser.
 */
class WebPageRenderEngine extends ViewRenderEngine {

	private final String url;
	private WebView webView;
	private boolean pageLoaded;

	WebPageRenderEngine(Context context, Map<String, String> properties, RenderEngineListener listener)
			throws HighlanderException {
		super(context, properties, listener);
		url = required(properties, "AD_URL");
	}

	/** Shows a page that is already loaded in the web view. */
	WebPageRenderEngine(Context context, Map<String, String> properties, RenderEngineListener listener, WebView webView) {
		super(context, properties, listener);
		this.url = null;
		this.webView = webView;
		this.pageLoaded = true;
	}

	@Override
	View makeView() {
		boolean preloaded = webView != null;
		if (!preloaded) {
			webView = new WebView(context);
			webView.getSettings().setJavaScriptEnabled(true);
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				pageLoaded = true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String target) {
				if (!pageLoaded) {
					return false;
				}
				clicked(target);
				return true;
			}
		});
		if (!preloaded) {
			webView.loadUrl(url);
		}
		return webView;
	}

	@Override
	public void onDismissed() {
		super.onDismissed();
		if (webView != null) {
			webView.destroy();
		}
	}
}

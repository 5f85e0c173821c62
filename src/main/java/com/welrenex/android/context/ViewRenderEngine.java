package com.welrenex.android.context;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.welrenex.context.WelreNexView;
import com.welrenex.highlander.engine.CreateAdCallback;
import com.welrenex.highlander.engine.render.AdContainerEvents;
import com.welrenex.highlander.engine.render.DefaultRenderEngine;
import com.welrenex.highlander.engine.render.RenderEngineListener;
import com.welrenex.highlander.exception.HighlanderException;
import com.welrenex.highlander.utils.TrackingURLs;

import java.util.Map;

/**
 * A render engine that shows the ad in one Android view, made on the main thread. Once the view is on screen the
 * reply's impression URLs (IMP_URL..4) are fired; a click fires the click URLs (CLICK_URL..4) and opens
 * CLICK_THROUGH_URL, when the reply has one, in the browser.
 */
abstract class ViewRenderEngine extends DefaultRenderEngine implements AdContainerEvents {

	protected final Context context;
	protected final RenderEngineListener listener;
	protected CreateAdCallback callback;

	ViewRenderEngine(Context context, Map<String, String> properties, RenderEngineListener listener) {
		super(properties);
		this.context = context;
		this.listener = listener;
	}

	abstract View makeView() throws HighlanderException;

	/** Content of the reply under the key, or a failure when it has none. */
	static String required(Map<String, String> properties, String key) throws HighlanderException {
		String value = properties.get(key);
		if (value == null || value.isEmpty()) {
			throw new HighlanderException("the reply has no " + key);
		}
		return value;
	}

	@Override
	public void createAdView(CreateAdCallback callback) throws HighlanderException {
		this.callback = callback;
		callback.onCreated(new WelreNexView(makeView()), this);
	}

	@Override
	public void adViewShown() {
		for (String url : new TrackingURLs(getProperties()).getImpUrls()) {
			listener.adImpression(url);
		}
	}

	@Override
	public void onDismissed() {
		listener.adClosed();
		if (callback != null) {
			callback.onDismissed();
		}
	}

	void clicked(String target) {
		listener.adClicked();
		for (String url : new TrackingURLs(getProperties()).getClickUrls()) {
			listener.adImpression(url);
		}
		if (target != null) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/** A tap listener that makes a tap a click through to CLICK_THROUGH_URL. */
	View.OnClickListener clickThrough() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked(getProperties().get("CLICK_THROUGH_URL"));
			}
		};
	}
}

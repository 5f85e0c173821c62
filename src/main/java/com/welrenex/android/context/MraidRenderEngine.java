package com.welrenex.android.context;

import android.content.Context;
import android.view.View;

import com.welrenex.highlander.engine.render.RenderEngineListener;
import com.welrenex.highlander.exception.HighlanderException;

import java.util.Map;

import o7.org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import o7.org.nexage.sourcekit.mraid.MRAIDView;
import o7.org.nexage.sourcekit.mraid.MRAIDViewListener;

/**
 * Shows an MRAID ad's markup (AD_HTML) in the MRAID/VAST library's MRAID view, which gives the page its mraid
 * object. The ad already fills the screen, so it may not resize; it is offered no native features, and a link or
 * number it opens is a click.
 */
class MraidRenderEngine extends ViewRenderEngine implements MRAIDViewListener, MRAIDNativeFeatureListener {

	private final String html;
	private MRAIDView view;

	MraidRenderEngine(Context context, Map<String, String> properties, RenderEngineListener listener)
			throws HighlanderException {
		super(context, properties, listener);
		html = required(properties, "AD_HTML");
	}

	@Override
	View makeView() {
		view = new MRAIDView(context, null, html, new String[0], this, this);
		return view;
	}

	@Override
	public void onDismissed() {
		super.onDismissed();
		view.destroy();
	}

	@Override
	public void mraidViewLoaded(MRAIDView mraidView, String url) {
	}

	@Override
	public void mraidViewExpand(MRAIDView mraidView) {
	}

	@Override
	public void mraidViewClose(MRAIDView mraidView) {
	}

	@Override
	public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
		return false;
	}

	@Override
	public void loadCancelled() {
	}

	@Override
	public void mraidNativeFeatureCallTel(String url) {
		clicked(url);
	}

	@Override
	public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
	}

	@Override
	public void mraidNativeFeaturePlayVideo(String url) {
		clicked(url);
	}

	@Override
	public void mraidNativeFeatureOpenBrowser(String url) {
		clicked(url);
	}

	@Override
	public void mraidNativeFeatureStorePicture(String url) {
	}

	@Override
	public void mraidNativeFeatureSendSms(String url) {
		clicked(url);
	}
}

/*
 * Pairs the render engine made from a reply with that reply's properties. createAdView and
 * adViewShown pass straight to the engine.
 */
package com.welrenex.highlander.engine.render;

import com.welrenex.highlander.engine.CreateAdCallback;
import com.welrenex.highlander.engine.DefaultLoadedAd;
import com.welrenex.highlander.exception.HighlanderException;

import java.util.Map;

/**
 * A loaded ad shown by a render engine.
 */
public class RenderEngineLoadedAd implements DefaultLoadedAd {

	private final RenderEngine renderEngine;
	private final Map<String, String> responseProperties;

	/**
	 * DefaultSolicitEngine builds one with the same values map it gave the render engine provider.
	 */
	public RenderEngineLoadedAd(RenderEngine renderEngine, Map<String, String> responseProperties) {
		this.renderEngine = renderEngine;
		this.responseProperties = responseProperties;
	}

	@Override
	public Map<String, String> getResponseProperties() {
		return responseProperties;
	}

	@Override
	public void createAdView(CreateAdCallback callback) throws HighlanderException {
		renderEngine.createAdView(callback);
	}

	@Override
	public void adViewShown() {
		renderEngine.adViewShown();
	}
}

/*
 * Loads an ad that needs an OAuth access token, using at most two solicit requests. If the engine
 * properties already hold OAUTH_ACCESS_TOKEN, the ad request is sent at once. Otherwise the
 * schema's OAuth request runs first, and its response, layered over a copy of the engine
 * properties, becomes the property set for the ad request. Before a render engine is built and
 * handed to the listener, the four OAuth values used for the request are copied into the ad
 * response.
 */
package com.welrenex.highlander.engine;

import com.welrenex.context.WelreNexContext;
import com.welrenex.highlander.beans.OAuthSolicitSchema;
import com.welrenex.highlander.engine.render.RenderEngine;
import com.welrenex.highlander.engine.render.RenderEngineLoadedAd;
import com.welrenex.highlander.engine.render.RenderEngineProvider;
import com.welrenex.highlander.exception.HighlanderException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import llc.ufwa.concurrency.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthSolicitEngine extends DefaultSolicitEngine<OAuthSolicitSchema> {

	private static final Logger logger = LoggerFactory.getLogger(OAuthSolicitEngine.class);

	public static final String OAUTH_ACCESS_TOKEN_PARAM = "OAUTH_ACCESS_TOKEN";
	public static final String OAUTH_TOKEN_TYPE_PARAM = "OAUTH_TOKEN_TYPE";
	public static final String OAUTH_TOKEN_EXPIRES_PARAM = "OAUTH_TOKEN_EXPIRES";
	public static final String OAUTH_TOKEN_REFRESH_PARAM = "OAUTH_TOKEN_REFRESH";

	public OAuthSolicitEngine(WelreNexContext context, Map<String, String> propertiesIN,
			RenderEngineProvider renderEngineProviderIN, OAuthSolicitSchema solicitSchemaIN, ExecutorService bulkEs) {
		super(context, propertiesIN, renderEngineProviderIN, solicitSchemaIN, bulkEs);
	}

	@Override
	public void loadAd(final OAuthSolicitSchema requestSchemaIN, final EngineListener listenerIN)
			throws IllegalArgumentException {

		final Map<String, String> properties = this.getProperties();
		// Only null counts as missing, so even an empty token string skips the OAuth request.
		String oAuthTokenBeforeRequest = properties.get(OAUTH_ACCESS_TOKEN_PARAM);
		// if we already have a token then just go get the ad
		if (oAuthTokenBeforeRequest != null) {
			doNormalRequest(requestSchemaIN, listenerIN, properties);
		} else {
			doSolicitRequest(requestSchemaIN.getoAuthRequest(), listenerIN, new Callback<Void, Map<String, String>>() {

				@Override
				public Void call(Map<String, String> value) {
					String oAuthToken = value.get(OAUTH_ACCESS_TOKEN_PARAM);
					if (oAuthToken != null) {
						// Copying leaves the engine's own properties untouched. putAll lets
						// token-response values replace engine values with the same key, for
						// example a fresh OAUTH_TOKEN_TYPE.
						Map<String, String> secondRequestProperties = new HashMap<String, String>(properties);
						secondRequestProperties.putAll(value);
						doNormalRequest(requestSchemaIN, listenerIN, secondRequestProperties);
					} else {
						// A token response without OAUTH_ACCESS_TOKEN ends the load, and the ad
						// request is never sent.
						listenerIN.adFailedToLoad(new HighlanderException("Failed to load OAUTH"));
					}
					return null;
				}
			}, loadingThread, properties);
		}

	}

	/**
	 * requestProperties is either the engine properties, when a token was already held, or the
	 * merged copy built from the token response. It is used both to send the request and as the
	 * source of the OAuth values copied into the response.
	 */
	private void doNormalRequest(final OAuthSolicitSchema requestSchemaIN, final EngineListener listenerIN,
			final Map<String, String> requestProperties) {
		doSolicitRequest(requestSchemaIN.getRequest(), listenerIN, new Callback<Void, Map<String, String>>() {
			@Override
			public Void call(final Map<String, String> responseProperties) {
				String noAds = responseProperties.get("ERROR_NO_ADS");
				// Any non-empty ERROR_NO_ADS fails the load, whatever other keys the response
				// holds.
				if (noAds != null && !noAds.isEmpty()) {
					listenerIN.adFailedToLoad(new HighlanderException("NO ADS"));
				} else {
					// carry the oauth values used for the request over into the response
					responseProperties.put(OAUTH_ACCESS_TOKEN_PARAM, requestProperties.get(OAUTH_ACCESS_TOKEN_PARAM));
					// When the token came from the engine properties these are the engine's
					// values; when it was just fetched they are the token response's values.
					responseProperties.put(OAUTH_TOKEN_TYPE_PARAM, requestProperties.get(OAUTH_TOKEN_TYPE_PARAM));
					responseProperties.put(OAUTH_TOKEN_EXPIRES_PARAM, requestProperties.get(OAUTH_TOKEN_EXPIRES_PARAM));
					responseProperties.put(OAUTH_TOKEN_REFRESH_PARAM, requestProperties.get(OAUTH_TOKEN_REFRESH_PARAM));
					RenderEngine renderEngine;
					try {
						// Render-engine creation errors are logged and reported as the failure.
						renderEngine = renderEngineProvider.createRenderEngine(responseProperties, listenerIN);
						listenerIN.adLoaded(new RenderEngineLoadedAd(renderEngine, responseProperties));
					} catch (HighlanderException e) {
						logger.error("ERROR:", e);
						listenerIN.adFailedToLoad(e);
					}
				}
				return null;
			}
		}, loadingThread, requestProperties);
	}

}

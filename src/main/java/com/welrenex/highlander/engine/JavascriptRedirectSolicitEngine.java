/*
 * Loads an ad by sending the schema's solicit request. Unless the response reports no ads, it
 * hands the response properties to the context to create a requesting web view, whose callback
 * tells the listener whether the ad loaded. A private helper stores a redirect response under
 * JAVASCRIPT_REDIRECT_RESPONSE, runs ConditionalEngine with the JAVASCRIPT_REDIRECT_IDENTIFIERS
 * key, merges the result and builds a render engine from it. JavascriptLoadedAd is the result type
 * the web view callback receives.
 */
package com.welrenex.highlander.engine;

import com.welrenex.context.WelreNexContext;
import com.welrenex.highlander.beans.SolicitSchema;
import com.welrenex.highlander.conditional.ConditionalEngine;
import com.welrenex.highlander.engine.render.RenderEngine;
import com.welrenex.highlander.engine.render.RenderEngineLoadedAd;
import com.welrenex.highlander.engine.render.RenderEngineProvider;
import com.welrenex.highlander.exception.HighlanderException;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;

import llc.ufwa.concurrency.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptRedirectSolicitEngine extends DefaultSolicitEngine<SolicitSchema> {

	private static final Logger logger = LoggerFactory.getLogger(JavascriptRedirectSolicitEngine.class);

	public static final String OAUTH_ACCESS_TOKEN_PARAM = "OAUTH_ACCESS_TOKEN";
	public static final String OAUTH_TOKEN_TYPE_PARAM = "OAUTH_TOKEN_TYPE";
	public static final String OAUTH_TOKEN_EXPIRES_PARAM = "OAUTH_TOKEN_EXPIRES";
	public static final String OAUTH_TOKEN_REFRESH_PARAM = "OAUTH_TOKEN_REFRESH";

	public JavascriptRedirectSolicitEngine(WelreNexContext context, Map<String, String> propertiesIN,
			RenderEngineProvider renderEngineProviderIN, SolicitSchema solicitSchemaIN, ExecutorService bulkEs) {
		super(context, propertiesIN, renderEngineProviderIN, solicitSchemaIN, bulkEs);
		logger.debug("JAVASCRIPTREDIRECTSOLICITENGINE constructor");

	}

	@Override
	public void loadAd(final SolicitSchema requestSchemaIN, final EngineListener listenerIN)
			throws IllegalArgumentException {
		logger.debug("JAVASCRIPTREDIRECTSOLICITENGINE loadad");
		// The request is sent on loadingThread with this engine's properties. The callback below
		// receives the response as a property map.
		doSolicitRequest(requestSchemaIN.getRequest(), listenerIN, new Callback<Void, Map<String, String>>() {
			@Override
			public Void call(final Map<String, String> responseProperties) {
				logger.debug("JAVASCRIPTREDIRECTSOLICITENGINE HIT");
				String noAds = responseProperties.get("ERROR_NO_ADS");
				// Both conditions must hold to fail here. For example, ERROR_NO_ADS="1" with no
				// JAVASCRIPT_FOR_WEBVIEW key still goes on to create the web view.
				if (noAds != null && !noAds.isEmpty() && responseProperties.containsKey("JAVASCRIPT_FOR_WEBVIEW")) {
					listenerIN.adFailedToLoad(new HighlanderException("NO ADS"));
				} else {
					try {
						// The listener is told the outcome from the web view callback, or below if the
						// web view cannot be created.
						context.createRequestingWebView(context, responseProperties, listenerIN,
								new Callback<Void, JavascriptLoadedAd>() {
									public Void call(final JavascriptLoadedAd loadedAdIN) {
										// An unloaded result becomes a "no ad" failure. A loaded
										// one is wrapped with the original response properties,
										// not anything the web view returned, in a
										// RenderEngineLoadedAd.
										if (loadedAdIN.isLoaded()) {
											RenderEngine renderEngine = loadedAdIN.getRenderEngine();
											listenerIN.adLoaded(new RenderEngineLoadedAd(renderEngine,
													responseProperties));
										} else {
											listenerIN.adFailedToLoad(new HighlanderException("no ad"));
										}
										return null;
									}
								});
					} catch (HighlanderException e1) {
						logger.debug(e1.getMessage());
						// A HighlanderException from creating the web view is logged at debug
						// level and passed on, so the listener still hears the failure.
						listenerIN.adFailedToLoad(e1);
					}
				}
				return null;
			}
		}, loadingThread, getProperties());
	}

	/**
	 * Mutates the caller's map: it first adds JAVASCRIPT_REDIRECT_RESPONSE, then overwrites any
	 * keys the conditional engine returns. Processed values therefore win over response values
	 * that share a key.
	 */
	private void reRunConditional(String redirectResponse, Map<String, String> responsePropertiesIN,
			EngineListener listener) {
		responsePropertiesIN.put("JAVASCRIPT_REDIRECT_RESPONSE", redirectResponse);
		String delemiter;
		// A CONDITIONAL_DELIMITER in the response replaces the default delimiter pattern.
		if (responsePropertiesIN.containsKey("CONDITIONAL_DELIMITER")) {
			delemiter = responsePropertiesIN.get("CONDITIONAL_DELIMITER");
		} else {
			delemiter = "<-!.*?->";
		}
		// Dumps every input property at debug level. Only keys are iterated, so each value is
		// looked up again.
		Iterator<Entry<String, String>> keyValIterator = responsePropertiesIN.entrySet().iterator();
		while (keyValIterator.hasNext()) {
			String key = keyValIterator.next().getKey();
			logger.debug("INPUT PROPERTY: " + key + " : " + responsePropertiesIN.get(key));
		}
		ConditionalEngine conditionalEngine = new ConditionalEngine("JAVASCRIPT_REDIRECT_IDENTIFIERS",
				responsePropertiesIN, delemiter);
		Map<String, String> processedConditional = conditionalEngine.process();
		responsePropertiesIN.putAll(processedConditional);
		// Logs the merged properties, which are the ones used to build the render engine below.
		Iterator<Entry<String, String>> keyValIterator2 = responsePropertiesIN.entrySet().iterator();
		while (keyValIterator2.hasNext()) {
			String key = keyValIterator2.next().getKey();
			logger.debug("POST REDIRECT CONDITIONAL PROPERTY: " + key + " : " + responsePropertiesIN.get(key));
		}
		RenderEngine renderEngine;
		try {
			// A HighlanderException from the provider is logged and reported as the load failure
			// instead of an ad.
			renderEngine = renderEngineProvider.createRenderEngine(responsePropertiesIN, listener);
			listener.adLoaded(new RenderEngineLoadedAd(renderEngine, responsePropertiesIN));
		} catch (HighlanderException e) {
			logger.error("ERROR:", e);
			listener.adFailedToLoad(e);
		}
	}

	/**
	 * Immutable pair of a loaded flag and a render engine. loadAd reads the engine only when the
	 * flag is true.
	 */
	public static class JavascriptLoadedAd {
		private final boolean loaded;
		private final RenderEngine renderEngine;

		public JavascriptLoadedAd(boolean loaded, RenderEngine renderEngine) {
			super();
			this.loaded = loaded;
			this.renderEngine = renderEngine;
		}

		public RenderEngine getRenderEngine() {
			return renderEngine;
		}

		public boolean isLoaded() {
			return loaded;
		}
	}

}

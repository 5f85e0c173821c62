/*
 * Loads an ad whose response may point at a second URL. After the schema's solicit request, unless
 * SKIP_REDIRECT is "true", it fetches the REDIRECT URL with WebUtil.doGet and stores the body as
 * REDIRECT_RESPONSE. It then runs ConditionalEngine with the REDIRECT_IDENTIFIERS key and merges
 * the derived properties into the response. The response properties then go to the render-engine
 * provider, and the listener receives either the loaded ad or a HighlanderException. URL and I/O
 * errors from the fetch also become load failures.
 */
package com.welrenex.highlander.engine;

import com.welrenex.context.WelreNexContext;
import com.welrenex.highlander.beans.SolicitSchema;
import com.welrenex.highlander.conditional.ConditionalEngine;
import com.welrenex.highlander.engine.render.RenderEngine;
import com.welrenex.highlander.engine.render.RenderEngineLoadedAd;
import com.welrenex.highlander.engine.render.RenderEngineProvider;
import com.welrenex.highlander.exception.HighlanderException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.exception.FourOhOneException;
import llc.ufwa.util.WebUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedirectSolicitEngine extends DefaultSolicitEngine<SolicitSchema> {

	private static final Logger logger = LoggerFactory.getLogger(RedirectSolicitEngine.class);

	public static final String OAUTH_ACCESS_TOKEN_PARAM = "OAUTH_ACCESS_TOKEN";
	public static final String OAUTH_TOKEN_TYPE_PARAM = "OAUTH_TOKEN_TYPE";
	public static final String OAUTH_TOKEN_EXPIRES_PARAM = "OAUTH_TOKEN_EXPIRES";
	public static final String OAUTH_TOKEN_REFRESH_PARAM = "OAUTH_TOKEN_REFRESH";

	public RedirectSolicitEngine(WelreNexContext context, Map<String, String> propertiesIN,
			RenderEngineProvider renderEngineProviderIN, SolicitSchema solicitSchemaIN, ExecutorService bulkEs) {
		super(context, propertiesIN, renderEngineProviderIN, solicitSchemaIN, bulkEs);
	}

	@Override
	public void loadAd(final SolicitSchema requestSchemaIN, final EngineListener listenerIN)
			throws IllegalArgumentException {

		doSolicitRequest(requestSchemaIN.getRequest(), listenerIN, new Callback<Void, Map<String, String>>() {
			@Override
			public Void call(final Map<String, String> responseProperties) {
				String noAds = responseProperties.get("ERROR_NO_ADS");
				// Both conditions must hold to fail here. ERROR_NO_ADS without a REDIRECT key
				// continues to the redirect step.
				if (noAds != null && !noAds.isEmpty() && responseProperties.containsKey("REDIRECT")) {
					listenerIN.adFailedToLoad(new HighlanderException("NO ADS"));
				} else {
					try {
						// Only the exact string "true" skips the fetch; "TRUE" or a missing key
						// both fetch. When skipped, the render engine gets the response properties
						// unchanged.
						if (!"true".equals(responseProperties.get("SKIP_REDIRECT"))) {
							// No extra headers are sent. An unparseable REDIRECT value lands in
							// the MalformedURLException catch below.
							String redirectResponse = WebUtil.doGet(new URL(responseProperties.get("REDIRECT")),
									new HashMap<String, String>());
							responseProperties.put("REDIRECT_RESPONSE", redirectResponse);
							String delemiter;
							// A CONDITIONAL_DELIMITER in the response replaces the default
							// delimiter pattern.
							if (responseProperties.containsKey("CONDITIONAL_DELIMITER")) {
								delemiter = responseProperties.get("CONDITIONAL_DELIMITER");
							} else {
								delemiter = "<-!.*?->";
							}
							Iterator<Entry<String, String>> keyValIterator = responseProperties.entrySet().iterator();
							while (keyValIterator.hasNext()) {
								String key = keyValIterator.next().getKey();
								logger.debug("INPUT PROPERTY: " + key + " : " + responseProperties.get(key));
							}
							ConditionalEngine conditionalEngine = new ConditionalEngine("REDIRECT_IDENTIFIERS",
									responseProperties, delemiter);
							Map<String, String> processedConditional = conditionalEngine.process();
							// Conditional output overrides any response key with the same name.
							responseProperties.putAll(processedConditional);
							Iterator<Entry<String, String>> keyValIterator2 = responseProperties.entrySet().iterator();
							while (keyValIterator2.hasNext()) {
								String key = keyValIterator2.next().getKey();
								logger.debug("POST REDIRECT CONDITIONAL PROPERTY: " + key + " : "
										+ responseProperties.get(key));
							}
						}
						RenderEngine renderEngine;
						// This inner catch handles render-engine failures itself, so they never
						// reach the outer catches.
						try {
							renderEngine = renderEngineProvider.createRenderEngine(responseProperties, listenerIN);
							listenerIN.adLoaded(new RenderEngineLoadedAd(renderEngine, responseProperties));
						} catch (HighlanderException e) {
							logger.error("ERROR:", e);
							listenerIN.adFailedToLoad(e);
						}
					} catch (MalformedURLException e) {
						// MalformedURLException is a subclass of IOException, so it must be caught
						// first; moved below the IOException catch it would not compile. Here it
						// is reported as "NO ADS".
						logger.error("ERROR:", e);
						listenerIN.adFailedToLoad(new HighlanderException("NO ADS"));
					} catch (FourOhOneException e) {
						logger.error("ERROR:", e);
						// The failure carries the exception's toString text, as does the general
						// I/O failure below.
						listenerIN.adFailedToLoad(new HighlanderException(e.toString()));
					} catch (IOException e) {
						logger.error("ERROR:", e);
						listenerIN.adFailedToLoad(new HighlanderException(e.toString()));
					}
				}

				return null;
			}
		}, loadingThread, getProperties());

	}

}

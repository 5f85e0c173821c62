/*
 * Runs the plain solicit path. loadAd hands the schema's request to doSolicitRequest, which, on
 * the loading executor, fills the placeholders and sends a GET or POST. It then stores the reply
 * and the values read from it and passes them to loadAd's callback. That callback either reports
 * no ads or builds a render engine through the provider and reports it wrapped in
 * RenderEngineLoadedAd. Every result, failure included, reaches the EngineListener on the executor
 * thread.
 */
package com.welrenex.highlander.engine;

import com.welrenex.context.WelreNexContext;
import com.welrenex.highlander.beans.SolicitRequest;
import com.welrenex.highlander.beans.SolicitSchema;
import com.welrenex.highlander.conditional.ConditionalEngine;
import com.welrenex.highlander.engine.render.RenderEngine;
import com.welrenex.highlander.engine.render.RenderEngineLoadedAd;
import com.welrenex.highlander.engine.render.RenderEngineProvider;
import com.welrenex.highlander.exception.HighlanderException;
import com.welrenex.highlander.regex.StaticRegularExpressions;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.util.WebUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plain request engine (request engine 1): sends the schema's request and renders the reply. The request's
 * ${KEY} placeholders are filled from the engine's properties, the schema's stripN blocks and the request's own
 * properties; the reply becomes RESPONSE, and the values the IDENTIFIERS property names are read out of it
 * (ConditionalEngine). A non-empty ERROR_NO_ADS means the reply has no ad.
 */
public class DefaultSolicitEngine<T extends SolicitSchema> implements Engine<T> {

	private static final Logger logger = LoggerFactory.getLogger(DefaultSolicitEngine.class);

	protected final WelreNexContext context;
	protected final RenderEngineProvider renderEngineProvider;
	protected final ExecutorService loadingThread;
	/**
	 * Filled in the constructor with the schema's stripN blocks put last, so a stripped key
	 * overrides a passed property of the same name; getProperties returns this live map.
	 */
	private final Map<String, String> properties = new HashMap<String, String>();

	public DefaultSolicitEngine(WelreNexContext context, Map<String, String> properties,
			RenderEngineProvider renderEngineProvider, T schema, ExecutorService loadingThread) {
		this.context = context;
		this.renderEngineProvider = renderEngineProvider;
		this.loadingThread = loadingThread;
		this.properties.putAll(properties);
		this.properties.putAll(schema.getStrippedData());
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public void loadAd(T schema, final EngineListener listener) throws IllegalArgumentException {
		doSolicitRequest(schema.getRequest(), listener, new Callback<Void, Map<String, String>>() {
			@Override
			public Void call(Map<String, String> responseProperties) {
				// Only a present, non-empty value means no ad; an empty string goes on to
				// rendering.
				String noAds = responseProperties.get("ERROR_NO_ADS");
				if (noAds != null && !noAds.isEmpty()) {
					listener.adFailedToLoad(new HighlanderException("NO ADS"));
				} else {
					try {
						// The same listener goes to the render engine, so clicks, closes and
						// impressions reach the EngineListener that hears the load result.
						RenderEngine renderEngine = renderEngineProvider.createRenderEngine(responseProperties, listener);
						listener.adLoaded(new RenderEngineLoadedAd(renderEngine, responseProperties));
					} catch (HighlanderException e) {
						logger.error("ERROR:", e);
						listener.adFailedToLoad(e);
					}
				}
				return null;
			}
		}, loadingThread, getProperties());
	}

	protected void doSolicitRequest(final SolicitRequest request, final EngineListener listener,
			final Callback<Void, Map<String, String>> onResponse, ExecutorService executor, final Map<String, String> props) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// A fresh copy per request, so the reply and the extracted values never land in
				// the engine's shared map. Request properties are put last and win: with X=a in
				// props and X=b in the request, ${X} becomes b.
				Map<String, String> values = new HashMap<String, String>(props);
				values.putAll(request.getProperties());
				Map<String, String> headers = new HashMap<String, String>();
				for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
					headers.put(header.getKey(), StaticRegularExpressions.replacePropertyValues(header.getValue(), values));
				}
				String response;
				try {
					URL url = new URL(StaticRegularExpressions.replacePropertyValues(request.getUrl(), values));
					if ("POST".equalsIgnoreCase(request.getMethod())) {
						response = post(url, StaticRegularExpressions.replacePropertyValues(request.getBody(), values), headers);
					} else {
						response = WebUtil.doGet(url, headers);
					}
				} catch (Exception e) {
					logger.error("ERROR:", e);
					listener.adFailedToLoad(new HighlanderException("ad request failed", e));
					return;
				}
				// RESPONSE must be set before ConditionalEngine runs, since it reads the reply
				// under IDENTIFIERS with that word replaced by RESPONSE.
				values.put("RESPONSE", response);
				String delimiter = values.containsKey("CONDITIONAL_DELIMITER") ? values.get("CONDITIONAL_DELIMITER") : "<-!.*?->";
				// Extracted values overwrite existing keys. With IDENTIFIERS set to
				// ERROR_NO_ADS=no fill and a reply containing no fill, ERROR_NO_ADS becomes no
				// fill and loadAd reports NO ADS.
				values.putAll(new ConditionalEngine("IDENTIFIERS", values, delimiter).process());
				onResponse.call(values);
			}
		});
	}

	private static String post(URL url, String body, Map<String, String> headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		// An error status closes the error stream and disconnects before throwing, so an error
		// page is never returned as the reply.
		if (code >= 400) {
			InputStream error = connection.getErrorStream();
			if (error != null) {
				error.close();
			}
			connection.disconnect();
			throw new HighlanderException("HTTP " + code + " from " + url);
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

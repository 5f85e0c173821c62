package com.welrenex.highlander;

import com.welrenex.android.configuration.AdSpec;
import com.welrenex.context.WelreNexContext;
import com.welrenex.highlander.beans.Schema;
import com.welrenex.highlander.engine.DefaultLoadedAd;
import com.welrenex.highlander.engine.Engine;
import com.welrenex.highlander.engine.EngineFactory;
import com.welrenex.highlander.engine.EngineListener;
import com.welrenex.highlander.engine.render.RenderEngineProvider;
import com.welrenex.highlander.exception.HighlanderException;
import com.welrenex.highlander.schema.SchemaParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import llc.ufwa.exception.FourOhOneException;
import llc.ufwa.util.StopWatch;
import llc.ufwa.util.WebUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads ads of the types in AdSpec.java as described by a schema. It is
 * designed to load full screen interstitials, but in theory should be able to
 * load any ad type.
 *
 */
public class Highlander {

	/**
	 * object used when an ad is loading to allow ability to cancel the ad load.
	 *
	 */
	public static interface AdLoading {
		void cancel();
	}

	private static final Logger logger = LoggerFactory.getLogger(Highlander.class);

	/**
	 * failed, schemaInit and loaded are not volatile; schemaInit is written inside the monitor but
	 * read in the wait loop outside it, so it is only reliably seen after a wait returns.
	 */
	private boolean failed;
	private boolean schemaInit;
	private boolean loaded;

	private volatile HighlanderListener listener;
	private volatile Map<AdSpec, Schema> parsed;

	private final Map<String, String> properties = new HashMap<String, String>();

	private final ExecutorService bulkThreads;
	private final WelreNexContext context;

	/**
	 * Constructs a Highlander with a schema read from an input stream, a number
	 * of properties and bulkThreads.
	 *
	 * @param context
	 * 		 the WelreNexContext
	 * @param schema
	 *            stream of the schema; it is closed after parsing
	 * @param properties
	 *            ad specific properties to send to underlying classes (Engine,
	 *            Evaluator, etc)
	 * @param bulkThreads
	 *            provided executor service for asynchronous work. This
	 *            executor service must not expire
	 */
	public Highlander(final WelreNexContext context, final InputStream schema, final Map<String, String> properties, final ExecutorService bulkThreads) {
		this.bulkThreads = bulkThreads;
		this.context = context;

		if (properties != null) {
			this.properties.putAll(properties);
		}

		// Parsing runs on the executor so the constructor returns at once; loadAd waits on
		// schemaInit for the result.
		this.bulkThreads.execute(new Runnable() {
			@Override
			public void run() {
				try {
					parsed = new SchemaParser().parse(schema);
				} catch (final Throwable e) {
					onFailure(e);
					logger.error("ERROR: ", e);
				} finally {
					try {
						schema.close();
					} catch (final Throwable e) {
						logger.error("Couldn't close stream: ", e);
					}
					// Set even on failure, with parsed left null, so waiters wake up and report
					// the schema as not initialized.
					synchronized (Highlander.this) {
						schemaInit = true;
						Highlander.this.notifyAll();
					}
				}
			}
		});
	}

	/**
	 * Constructs a Highlander with a schema location, a number of properties
	 * and bulkThreads.
	 *
	 * @param context
	 * 		 the WelreNexContext
	 * @param schemaLocation
	 *            http location of schema
	 * @param properties
	 *            ad specific properties to send to underlying classes (Engine,
	 *            Evaluator, etc)
	 * @param bulkThreads
	 *            provided executor service for asynchronous work. This
	 *            executor service must not expire
	 */
	public Highlander(final WelreNexContext context, final String schemaLocation, final Map<String, String> properties, final ExecutorService bulkThreads) {
		this.bulkThreads = bulkThreads;
		this.context = context;

		if (properties != null) {
			this.properties.putAll(properties);
		}

		this.bulkThreads.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Any exception is caught here, so the notify below always runs.
					parsed = parseSchema(schemaLocation);
				} catch (final Throwable e) {
					onFailure(e);
					logger.error("ERROR: " + e);
				}
				synchronized (Highlander.this) {
					schemaInit = true;
					Highlander.this.notifyAll();
				}
			}
		});
	}

	private Map<AdSpec, Schema> parseSchema(final String schemaLocation) throws HighlanderException {
		try {
			// The stream is closed in the inner finally whether parsing succeeds or throws.
			final InputStream schemaStream = WebUtil.doGetInputStream(new URL(schemaLocation), new HashMap<String, String>());
			try {
				return new SchemaParser().parse(schemaStream);
			} finally {
				schemaStream.close();
			}
		} catch (final MalformedURLException e) {
			throw new HighlanderException("malformed schema url: " + schemaLocation, e);
		} catch (final IOException e) {
			throw new HighlanderException("failed to read schema: " + schemaLocation, e);
		} catch (final FourOhOneException e) {
			throw new HighlanderException("401 on schema read: " + schemaLocation, e);
		}
	}

	/**
	 * sets the listener to listen for highlander events
	 *
	 * @param listener
	 */
	public void setHighlanderListener(final HighlanderListener listener) {
		this.listener = listener;
	}

	// PRIVATE & PROTECTED METHODS //////////////////////////////////////////

	private void onFailure(final Throwable t) {
		// Listener callbacks always run on the executor, never on the caller's thread; the failed
		// flag makes only the first failure reach the listener.
		bulkThreads.execute(new Runnable() {

			@Override
			public void run() {
				final boolean first;
				synchronized (Highlander.this) {
					first = !failed;
					failed = true;
				}
				if (first) {
					logger.debug("highlander failed");
					// The volatile listener is read once into a local, so a concurrent
					// setHighlanderListener cannot make it null between the check and the call.
					final HighlanderListener myListener = listener;
					if (myListener != null) {
						myListener.onFailure(t);
					}
				}
			}
		});
	}

	private void loadImpressionUrl(final String url) {
		// Impression pings are fire-and-forget; errors are only logged and never reported to the
		// listener.
		bulkThreads.execute(new Runnable() {

			@Override
			public void run() {
				try {
					WebUtil.doGet(new URL(url), new HashMap<String, String>());
				} catch (final MalformedURLException e) {
					logger.error("ERROR:", e);
				} catch (final IOException e) {
					logger.error("ERROR:", e);
				} catch (final FourOhOneException e) {
					logger.error("ERROR:", e);
				}
			}
		});
	}

	private void adLoaded(final DefaultLoadedAd adLoaded) {
		bulkThreads.execute(new Runnable() {
			@Override
			public void run() {
				// Once any failure has been reported, a later successful load is dropped.
				if (!failed) {
					logger.debug("highlander loaded");
					final HighlanderListener myListener = listener;
					if (myListener != null) {
						myListener.adLoaded(adLoaded);
					}
				}
			}
		});

	}

	// PUBLIC METHODS //////////////////////////////////////////

	/**
	 * begins to load an ad,
	 *
	 * @param type
	 *            the type of ad to load such as an interstitial ad
	 * @throws HighlanderException
	 */
	public AdLoading loadAd(final AdSpec type) throws HighlanderException {
		final Future<?> task = bulkThreads.submit(new Runnable() {
			@Override
			public void run() {
				logger.debug("DERPDERPDERP highlander.loadad");
				// A second call reports a failure and returns without loading again.
				if (loaded) {
					onFailure(new HighlanderException("You can only call loadAd once per instantiation of highlander"));
					return;
				}
				loaded = true;
				final StopWatch watch = new StopWatch();
				watch.start();
				logger.debug("DERPDERPDERP stopwatch.start");
				// wait up to a minute for the schema to be parsed
				while (!schemaInit && watch.getTime() < 60000) {
					try {
						synchronized (Highlander.this) {
							Highlander.this.wait(100);
						}
					} catch (final InterruptedException e) {
						// Interruption, for example from cancel(), ends this load and is reported
						// as a failure.
						onFailure(new HighlanderException("interrupted"));
						return;
					}
				}
				logger.debug("DERPDERPDERP stopwatch finished");
				if (parsed == null) {
					logger.debug("DERPDERPDERP parser = null");
					onFailure(new HighlanderException("schema not correctly initialized"));
				} else if (type == null) {
					logger.debug("DERPDERPDERP type = null");
					onFailure(new HighlanderException("invalid adSpec type: " + type));
				} else {
					logger.debug("DERPDERPDERP parsed.gettype");
					final Schema schema = parsed.get(type);
					if (schema == null) {
						// Reported through onFailure, like the other failures.
						onFailure(new HighlanderException("Failed to parse schema, check the schema to see if it exists for type: " + type));
					} else {
						logger.debug("DERPDERPDERP create render engine provider");
						final RenderEngineProvider renderEngineProvider = new RenderEngineProvider(context, schema.getRenderEngine());
						logger.debug("DERPDERPDERP create render engine");
						final Engine engine = EngineFactory.createEngine(context, schema, renderEngineProvider, properties, bulkThreads);
						logger.debug("DERPDERPDERP engine.loadad");
						engine.loadAd(schema, new EngineListener() {

							private boolean clicked;

							@Override
							public void adLoaded(final DefaultLoadedAd adLoaded) {
								Highlander.this.adLoaded(adLoaded);
							}

							@Override
							public void adFailedToLoad(final HighlanderException e) {
								onFailure(new HighlanderException("Ad failed to load", e));
							}

							// Synchronized with the clicked flag so the listener sees at most one
							// click per load, even if clicks arrive on several threads.
							@Override
							public synchronized void adClicked() {
								if (!clicked) {
									clicked = true;
									final HighlanderListener myListener = listener;
									if (myListener != null) {
										myListener.adClicked();
									}
								}
							}

							@Override
							public void adClosed() {
								final HighlanderListener myListener = listener;
								if (myListener != null) {
									myListener.adClosed();
								}
							}

							@Override
							public void adImpression(final String url) {
								loadImpressionUrl(url);
							}
						});
					}
				}
			}
		});

		return new AdLoading() {
			@Override
			public void cancel() {
				// Passing true interrupts a running load, which is then reported as an interrupted
				// failure if it is still waiting for the schema.
				task.cancel(true);
			}
		};
	}
}

/*
 * Fetches an ad for a requested AdSpec by building a Highlander engine from a remotely fetched
 * schema file, then waits, with a timeout, for that engine to produce a view. refresh parses the
 * key=value magic string from the control object's termination data. Those keys gate the device
 * type, pick the schema and override request parameters. Schema streams are kept in a static disk
 * cache keyed by source and version. Engine work runs on the main thread through chained posts,
 * and its result comes back through a push provider that the calling thread polls. A shared
 * interrupted flag and AdLoading handle let either side cancel work the other has started.
 */
package com.welrenex.postitial.configuration.module;

import com.welrenex.android.configuration.AdSpec;
import com.welrenex.android.configuration.PostitialControlObject;
import com.welrenex.android.configuration.Refreshable;
import com.welrenex.configuration.AdLaunchType;
import com.welrenex.context.WelreNexContext;
import com.welrenex.context.WelreNexView;
import com.welrenex.data.pojos.TerminationType;
import com.welrenex.highlander.Highlander;
import com.welrenex.highlander.HighlanderListener;
import com.welrenex.highlander.engine.CreateAdCallback;
import com.welrenex.highlander.engine.DefaultLoadedAd;
import com.welrenex.highlander.engine.render.AdContainerEvents;
import com.welrenex.highlander.exception.HighlanderException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.SerialExecutor;
import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.EncodingConverter;
import llc.ufwa.data.resource.EncodingConverterMikesWay;
import llc.ufwa.data.resource.cache.Cache;
import llc.ufwa.data.resource.cache.CacheFactory;
import llc.ufwa.data.resource.provider.DefaultPushProvider;
import llc.ufwa.exception.FourOhOneException;
import llc.ufwa.util.StopWatch;
import llc.ufwa.util.WebUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class HighlanderRefreshable.
 */
public class HighlanderRefreshable implements Refreshable {
	
	/** The disable yume. */
	public static boolean disableYUME;
	
	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(HighlanderRefreshable.class);
	
	/** The regular ad types. */
	private static Set<AdSpec> REGULAR_AD_TYPES = Collections.synchronizedSet(new HashSet<AdSpec>());
	
	/** The tablet ad types. */
	private static Set<AdSpec> TABLET_AD_TYPES = Collections.synchronizedSet(new HashSet<AdSpec>());
	
	/** The bulk threads. */
	private final ExecutorService bulkThreads;
	
	/** The context. */
	private final WelreNexContext context;
	
	/** The control object. */
	private final PostitialControlObject controlObject;
	
	/** The build cv. */
	private final String buildCv;
	
	/** The build pi. */
	private final int buildPi;

	static {
		// Types a non-tablet device may request; refresh checks this unless the magic string has
		// an IGNORE_TABLET_CONDITION key.
		REGULAR_AD_TYPES.add(AdSpec.VIDEO);
		REGULAR_AD_TYPES.add(AdSpec.RICH_MEDIA_GENERIC);
		REGULAR_AD_TYPES.add(AdSpec.STATIC_MED_RECT);
		REGULAR_AD_TYPES.add(AdSpec.RICH_MEDIA_BANNER);
		REGULAR_AD_TYPES.add(AdSpec.RICH_MEDIA_MED_RECT);
		REGULAR_AD_TYPES.add(AdSpec.STATIC_BANNER);
		REGULAR_AD_TYPES.add(AdSpec.STATIC_INTERSTITIAL);
		REGULAR_AD_TYPES.add(AdSpec.RICH_MEDIA_INTERSTITIAL);
		REGULAR_AD_TYPES.add(AdSpec.STATIC_INTERSTITIAL_LANDSCAPE);
		REGULAR_AD_TYPES.add(AdSpec.RICH_MEDIA_INTERSTITIAL_LANDSCAPE);
		
		// Types a tablet may request, checked the same way as REGULAR_AD_TYPES but when
		// context.isTablet() is true.
		TABLET_AD_TYPES.add(AdSpec.STATIC_LEADERBOARD);
		TABLET_AD_TYPES.add(AdSpec.STATIC_SKYSCRAPER);
		TABLET_AD_TYPES.add(AdSpec.RICH_MEDIA_LEADERBOARD);
		TABLET_AD_TYPES.add(AdSpec.RICH_MEDIA_SKYSCRAPER);
		TABLET_AD_TYPES.add(AdSpec.RICH_MEDIA_GENERIC);
		TABLET_AD_TYPES.add(AdSpec.STATIC_MED_RECT);
		TABLET_AD_TYPES.add(AdSpec.RICH_MEDIA_BANNER);
		TABLET_AD_TYPES.add(AdSpec.RICH_MEDIA_MED_RECT);
		TABLET_AD_TYPES.add(AdSpec.STATIC_BANNER);
		TABLET_AD_TYPES.add(AdSpec.TABLET_STATIC_INTERSTITIAL_LANDSCAPE);
		TABLET_AD_TYPES.add(AdSpec.TABLET_STATIC_INTERSTITIAL);
		TABLET_AD_TYPES.add(AdSpec.TABLET_RICH_MEDIA_INTERSTITIAL);
		TABLET_AD_TYPES.add(AdSpec.TABLET_RICH_MEDIA_INTERSTITIAL_LANDSCAPE);
		TABLET_AD_TYPES.add(AdSpec.STATIC_LEADERBOARD);
		TABLET_AD_TYPES.add(AdSpec.STATIC_SKYSCRAPER);
		TABLET_AD_TYPES.add(AdSpec.RICH_MEDIA_LEADERBOARD);
		TABLET_AD_TYPES.add(AdSpec.RICH_MEDIA_SKYSCRAPER);
		TABLET_AD_TYPES.add(AdSpec.VIDEO_TABLET);
	}
	
	/** The executor. */
	private final Executor executor;
	
	/**
	 * Instantiates a new highlander refreshable.
	 *
	 * @param context the context
	 * @param controlObject the control object
	 * @param buildCv the build cv
	 * @param buildPi the build pi
	 * @param bulkThreads the bulk threads
	 */
	public HighlanderRefreshable(WelreNexContext context, 
			PostitialControlObject controlObject, String buildCv, int buildPi,
			ExecutorService bulkThreads) {
		super();
		
		this.bulkThreads = bulkThreads;
		this.context = context;
		this.controlObject = controlObject;
		this.buildCv = buildCv;
		this.buildPi = buildPi;
		
		// fileCache is static, so the first constructor that finds it null creates it under the
		// private "imd-cache" directory, and every later instance reuses that cache.
		synchronized(this) {
			if (fileCache == null) {
				fileCache = 
						CacheFactory.getStreamHashCacheFileCache(new File(context.getPrivateDir("imd-cache"), "schema_cache"));
			}
		}
		
		executor = new SerialExecutor(bulkThreads);
    }
	
	/** The file cache. */
	private static Cache<String, InputStream> fileCache;
	
	/**
	 * Parses the params.
	 *
	 * @param magicString the magic string
	 * @return the map
	 */
	private static Map<String, String> parseParams(String magicString) {
		
		logger.info("parsing params " + magicString);
		Map<String, String> returnVals = new HashMap<String, String>();
		// Parses "K=V;K2=V2" pairs. Items without "=" are ignored. A repeated key keeps its last
		// value. "K=" yields an empty value, and only the first "=" separates, so "K=a=b"
		// yields "a=b".
		String split[] = magicString.split(";");
		// Items are split on ";" first, so an empty magic string yields one empty item with no "="
		// and therefore an empty map.
		for (String splitItem : split) {
			if (splitItem.contains("=")) {
				String[] splitAgain = splitItem.split("=", 2);
				String key = splitAgain[0];
				String value = splitAgain[1];
				returnVals.put(key, value);
				logger.debug("key = " + key);
				logger.debug("value = " + value);
			} 
		}
		return returnVals;
	}

	@Override
	public RefreshedAd refresh(final AdSpec adType, final Map<String, String> system) {
		logger.debug("Attempting refresh for " + adType);
		
		try {
			
			TerminationType termination = controlObject.getMagicStringProvider().provide();
			
			Map<String, String> parsedParams = parseParams(termination.getPartnerAdSourceAccountId());
			
			// disableYUME is static, so a value set here holds for all instances until a later
			// magic string changes it; if both keys are "true", ENABLE_YUME wins because it is
			// checked second.
			if("true".equals(parsedParams.get("DISABLE_YUME"))){
				disableYUME = true;
			}
			
			if("true".equals(parsedParams.get("ENABLE_YUME"))){
				disableYUME = false;
			}
			
			boolean isTablet = context.isTablet();

			// Only key presence matters. For example, a phone asking for VIDEO_TABLET gets NoAd,
			// because that type is not in REGULAR_AD_TYPES, unless IGNORE_TABLET_CONDITION is
			// present with any value.
			if (!parsedParams.containsKey("IGNORE_TABLET_CONDITION")) {
				if (!isTablet && !REGULAR_AD_TYPES.contains(adType)) {
					return new NoAd() {
					};
				} else if (isTablet && !TABLET_AD_TYPES.contains(adType)) {
					return new NoAd() {
					};
				}
			}

			
			// These checks run even when IGNORE_TABLET_CONDITION is set, and again only key
			// presence counts.
			if (!isTablet && parsedParams.containsKey("TABLET_ONLY")) {
				return new NoAd() {
				};
			} else if (isTablet && parsedParams.containsKey("PHONE_ONLY")) {
				return new NoAd() {
				};
			} else {
				// Removing the key here keeps a magic-string value out of the putAll at the engine
				// params; a DEVICE_IP_ADDRESS already in the system map still passes through.
				parsedParams.remove("DEVICE_IP_ADDRESS");
				
				String schema;
				
				// A build-specific schema wins over the default. With buildCv "x", a "SCHEMA_x"
				// entry is used even if DEFAULT_SCHEMA is also present.
				if (parsedParams.containsKey("SCHEMA_" + buildCv)) {
					schema = parsedParams.get("SCHEMA_" + buildCv);
				} else {
					schema = parsedParams.get("DEFAULT_SCHEMA");
				}
				
				logger.debug("highlander provider loadAd " + schema);
				
				if (schema == null) {
					logger.info("schema null, can't load ad");
					return new NoAd() {
					};
				} 
				
				InputStream fileToUse = null;
				
				try {

					String schemaSource = null;
					int schemaVersion = 0;
					
					String schemaUrl = null;
					
					// A schema of the form source!!!url!!!version. Without "!!!" the whole string
					// is both source and URL and the version is 0. Fewer than three parts, or a
					// non-numeric version, is caught below and returns NoAd.
					if (schema.contains("!!!")) {
						String[] split = schema.split("!!!");
						schemaSource = split[0];
						schemaUrl = split[1];
						// For "src!!!u!!!3" this gives source "src", URL "u" and version 3, so the
						// cache key below becomes "src:3".
						schemaVersion = Integer.parseInt(split[2]);
					} else {
						schemaSource = schema;
						schemaUrl= schema;
					}
					
					// Locking on the shared cache makes lookup, download and eviction one step, so
					// concurrent refreshes of the same schema wait for a single download.
					synchronized (fileCache) {
						InputStream file = fileCache.get(schemaSource + ":" + schemaVersion);
						if (file == null) {
							file = WebUtil.doGetInputStream(new URL(schemaUrl), new HashMap<String, String>());
							// On a miss for version 3, keys "src:0" through "src:2" are removed
							// before the new version is stored; with version 0 nothing is removed.
							for (int i = 0; i < schemaVersion; i++) {
								logger.debug("removing old version " + schemaSource + ":" + i);
								fileCache.remove(schemaSource + ":" + i);
							}
							fileCache.put(schemaSource + ":" + schemaVersion, file);
							// The stream handed to the engine is the one read back from the cache
							// after put, not the downloaded stream.
							fileToUse = fileCache.get(schemaSource + ":" + schemaVersion);
						} else {
							fileToUse = file;
						}
					}
					
				} catch (IOException e) {
					// A malformed URL or a failed download arrives here as an IOException.
					logger.error("ERROR: ", e);
					return new NoAd() {
					};
				} catch (FourOhOneException e) {
					logger.error("ERROR: ", e);
					return new NoAd() {
					};
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					logger.error("ERROR: ", e);
					return new NoAd() {
					};
				} catch (ResourceException e) {
					try {
						// A cache resource failure empties the whole schema cache, so the next
						// refresh downloads every schema again.
						fileCache.clear();
					} catch (ResourceException e1) {
						logger.error("ERROR:", e1);
					}

					logger.error("ERROR: ", e);
					
					return new NoAd() {
					};
				}
			
				final InputStream file = fileToUse;
				
				// push is synchronized on this provider and calls notifyAll, so the waiting loop
				// below, which locks the same object, wakes as soon as a result arrives instead of
				// at its next 20 ms slice.
				final DefaultPushProvider<RefreshedAd> pushProvider = new DefaultPushProvider<RefreshedAd>() {
					@Override
					public synchronized void push(RefreshedAd value) {
						try {
							super.push(value);
						} finally {
							notifyAll();
						}
					}
				};
				
				// Holds the engine's AdLoading handle so that the calling thread can cancel the
				// load if it times out.
				final DefaultPushProvider<Highlander.AdLoading> adLoadingProvider = new DefaultPushProvider<>();

				// Shared between the calling thread and the main-thread task. It starts false and
				// becomes true once refresh gives up.
				final DefaultPushProvider<Boolean> interrupted = new DefaultPushProvider<Boolean>();

				interrupted.push(false);
				
				StopWatch watch = new StopWatch();
				watch.start();
				
				
				// All engine work runs on the main thread; the calling thread only waits on
				// pushProvider below.
				context.getMainThreadHandler().post(new Runnable() {
					
					@Override
					public void run() {
						// If refresh already timed out before this task ran, no engine is built
						// and the cached stream is closed instead.
						if (!interrupted.provide().booleanValue()) {
							Map<String, String> params = new HashMap<String, String>(system);
							EncodingConverter enc = new EncodingConverter();
							EncodingConverterMikesWay encMikesWay = new EncodingConverterMikesWay();
							
							StopWatch watch2 = new StopWatch();
							watch2.start();
							
							String userAgentNotEncoded = "";
							String userAgent = "";
							String userAgentMikesWay = "";
							String deviceModelEncoded = "";
							
							try {
								userAgentNotEncoded = context.getUserAgent();
								
								if (userAgentNotEncoded == null) {
									userAgentNotEncoded = "";
								}
								// If a conversion throws, all three encoded values fall back to
								// empty, but USER_AGENT keeps the raw value if it was already
								// read.
								userAgent = enc.convert(userAgentNotEncoded);
								userAgentMikesWay = encMikesWay.convert(userAgentNotEncoded);
								logger.debug("USERAGENT = " + userAgent);
								deviceModelEncoded = enc.convert(context.getBuild());
							} catch (ResourceException e) {
								logger.error("ERROR:", e);
								userAgent = "";
								userAgentMikesWay = "";
								deviceModelEncoded = "";
							}
							
							params.put("DEVICE_MODEL_ENCODED", deviceModelEncoded);
							params.put("ENCODED_USER_AGENT", userAgent);
							params.put("ENCODED_USER_AGENT_ALT", userAgentMikesWay);
							params.put("USER_AGENT", userAgentNotEncoded);
							
							logger.debug("getting user agent took " + watch2.getTime());

							StopWatch watchCB = new StopWatch();
							watchCB.start();
							
							Random rnd = new Random();
							// nextInt(1000000) returns 0 to 999999, so the cache buster ranges
							// from 100 to 1000099.
							String cacheBuster = Integer.toString(rnd.nextInt(1000000) + 100);
							
							params.put("CACHEBUSTER", cacheBuster);
							
							logger.debug("cachebuster took " + watchCB.getTime());
							
							params.put("BUILD_CV", buildCv);
							params.put("BUILD_PI", String.valueOf(buildPi));
							
							// Magic-string values are applied last and override everything above.
							// For example, a CACHEBUSTER key in the magic string replaces the
							// random one.
							params.putAll(parsedParams);
							logger.debug("creating highlander");
							
							try {
								// Any HighlanderException here is logged and NoAd is pushed,
								// so the caller returns NoAd without waiting out the full
								// timeout.
								final Highlander highlander = new Highlander(context, file, params, bulkThreads);
								
								highlander.setHighlanderListener(new HighlanderListener() {

									private Map<String, String> loadedProps;

									@Override
									public void onFailure(Throwable throwable) {
										HighlanderRefreshable.logger.error("ERROR LOADING:", throwable);
										pushProvider.push(new NoAd() {
										});
									}

									@Override
									public void adLoaded(DefaultLoadedAd loadedAd) {
										// Stored for adClicked, which runs after the load.
										loadedProps = loadedAd.getResponseProperties();
										
										logger.debug("adLoaded");
										
										// View creation is posted to the main thread again; any
										// Throwable it throws is caught below and turned into
										// NoAd.
										context.getMainThreadHandler().post(new Runnable() {
											
											@Override
											public void run() {
												logger.debug("adLoadedMain");
												Map<String, String> responseProperties = loadedAd.getResponseProperties();

												try {
													loadedAd.createAdView(new CreateAdCallback() {

														boolean startedFired;
														private boolean completeFired;
														private HighlanderRefreshableLoadedAd loadedRefreshableAd;
														

														
														@Override
														public void onCreated(final WelreNexView createdView, final AdContainerEvents listener) {
															
															logger.debug("onCreated");
															
															context.getMainThreadHandler().post(new Runnable() {
																
																@Override
																public void run() {
																	logger.debug("running create on main thread");
																	// With a null view nothing is pushed, so refresh
																	// returns NoAd only when the timeout expires.
																	if (createdView != null) {
																		logger.debug("created not null");

																		// Passed to the loaded ad; when invoked, it reports
																		// the view as shown to the engine.
																		Callback<Void, AdLaunchType> onStart = new Callback<Void, AdLaunchType>() {

																			@Override
																			public Void call(
																					AdLaunchType value) {
																				logger.debug("onStart");
																				loadedAd.adViewShown();
																				return null;
																			}
																		};

																		long loadedTime = System
																				.currentTimeMillis();
																		loadedRefreshableAd = new HighlanderRefreshableLoadedAd(
																				loadedTime, onStart,
																				createdView,
																				responseProperties, listener);
																		
																		// This push wakes the waiting refresh, which then
																		// returns this ad.
																		pushProvider.push(loadedRefreshableAd);
																	} else {
																		logger.error("refreshable view was null");
																	}
																}
															});
														}

														@Override
														public void onError(HighlanderException throwable) {
															// Pushes NoAd so refresh returns without waiting for the timeout.
															logger.error("FAILED TO CREATE AD VIEW");
															pushProvider.push(new NoAd() {});
														}

														@Override
														public void onVideoTrackerFired() {
															// Each handler copies the field to a local before
															// the null check, because onDismissed clears it.
															HighlanderRefreshableLoadedAd myLoadedAD = loadedRefreshableAd;
															if(myLoadedAD != null){
																myLoadedAD.getPropertyStates().update("VIDEO_TRACKED", "true");
															}
														}

														@Override
														public void onDismissed() {
															logger.debug("onComplete videoStarted " + loadedRefreshableAd);
															HighlanderRefreshableLoadedAd myLoadedAD = loadedRefreshableAd;
															if(myLoadedAD != null){
																myLoadedAD.getPropertyStates().update("ON_DISMISSED", "true");
															}
															// After dismissal, later video and expand callbacks
															// find no ad and do nothing.
															loadedRefreshableAd = null;
														}
														
														@Override
														public void onVideoStarted() {
															// startedFired and completeFired limit each of these
															// updates to once per createAdView callback.
															if(!startedFired){
																startedFired = true;
																logger.debug("onComplete videoStarted " + loadedRefreshableAd);
																HighlanderRefreshableLoadedAd myLoadedAD = loadedRefreshableAd;
																if(myLoadedAD != null){
																	myLoadedAD.getPropertyStates().update("VIDEO_STARTED", "true");
																}
															}
														}
														
														@Override
														public void onVideoComplete(boolean skipped) {
															if(!completeFired){
																completeFired = true;
																HighlanderRefreshableLoadedAd myLoadedAD = loadedRefreshableAd;
																if(myLoadedAD != null){
																	// A skipped video records VIDEO_SKIPPED and a
																	// finished one records VIDEO_DONE, never both, since
																	// completeFired blocks any second call.
																	if(skipped){
																		myLoadedAD.getPropertyStates().update("VIDEO_SKIPPED", "true");
																	}else{
																		myLoadedAD.getPropertyStates().update("VIDEO_DONE", "true");										
																	}
																}
															}
														}
														
														@Override
														public void expandIfPossible() {
															HighlanderRefreshableLoadedAd myLoadedAD = loadedRefreshableAd;
															if(myLoadedAD != null){
																myLoadedAD.getPropertyStates().update("ALLOW_EXPAND_ON_INTERACTION", "true");
															}														}
														
													});

												} catch (Throwable t) {
													logger.error("ERROR:", t);

													pushProvider.push(new NoAd() {});
												}
											}
										});
										

									}

									@Override
									public void adClicked() {
										Map<String, String> myLoadedProps = loadedProps;
										if (myLoadedProps != null && "true".equals(myLoadedProps.get("CLICK_FREELY"))) {
											
										} else {
											
										}
									}

									@Override
									public void adClosed() {
									}
								});

								logger.debug("loading");

								// When a BUNK parameter is present, no load starts and NoAd is
								// pushed at once.
								if (params.get("BUNK") == null) {
									Highlander.AdLoading adLoading = highlander.loadAd(adType);
									
									// The handle is published before the flag is checked. If
									// refresh times out in between, either the caller finds the
									// handle and cancels it, or this check cancels it.
									adLoadingProvider.push(adLoading);
									if (interrupted.provide()) {
										adLoading.cancel();
									}
								} else {
									logger.info("#############################################BUNK#############################################");
									pushProvider.push(new NoAd() {});
								}
							} catch (HighlanderException e) {
								logger.error("HighlanderException: ", e);
								pushProvider.push(new NoAd() {});
							}
						} else {
							try {
								// The stream is only closed here, where no engine was created to
								// take it.
								file.close();
							} catch (IOException e) {
								logger.error("ERROR:", e);
							}
						}
					}

				});
				
				// The default wait is 3500 ms; LOAD_TIMEOUT_MS in the magic string replaces it.
				long timeout = 3500l;
				
				if (parsedParams.containsKey("LOAD_TIMEOUT_MS")) {
					timeout = Long.parseLong(parsedParams.get("LOAD_TIMEOUT_MS"));
				}
				
				StopWatch timeoutWatch = new StopWatch();
				timeoutWatch.start();
				
				synchronized (pushProvider) {
					boolean set = false;
					
					// The loop polls in 20 ms slices and stops on a result, an interrupt or the
					// timeout. With 3500 ms it ends on the first check after more than 3500 ms
					// have elapsed.
					while ((pushProvider.provide() == null) && !set) {
						try {
							pushProvider.wait(20);
						} catch (InterruptedException e) {
							// The interrupt flag is restored for the caller, and the interrupt is
							// then handled like a timeout.
							Thread.currentThread().interrupt();
							set = true;
						}
						if (timeout < timeoutWatch.getTime()) {
							logger.info("TIMEOUT EXPIRED");
							set = true;
						}
					}

					if (set) {
						// Tells the main-thread task to skip or cancel its work, so a late result
						// is not used.
						interrupted.push(true);
						
						Highlander.AdLoading adLoading = adLoadingProvider.provide();
						if (adLoading != null) {
							adLoading.cancel();
						}
						
						logger.error("Interrupted during refresh");
						// if we were interrupted, give up on doing anything else.
						return new NoAd() {
						};
					}

				}
				RefreshedAd ad = pushProvider.provide();
				
				logger.debug("returning ad unit " + ad);
				
				// The returned value may be a NoAd that was pushed by one of the failure
				// callbacks.
				return pushProvider.provide();
			}

		} catch (ResourceException e) {
			// A ResourceException from the magic string provider, or from any other step not
			// handled inside, ends up here as NoAd.
			logger.error("ERROR:", e);
			return new NoAd() {
			};
		} 
		
	}

}

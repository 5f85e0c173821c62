/*
 * Loads one ad in the background and caches it for a single consumer. loadAndCache starts doLoads
 * once. Its task waits for the client state machine to initialize, then caches NoAd if ads are
 * disabled; otherwise it tries PriorityAdLoaderEngine after each delay in a shared list until it
 * gets a LoadedAd or SkippedAd. Once the list is empty it caches NoAd. Every cached result is
 * announced through adCachedListener in a separate executor task. An expiring ad schedules
 * cancel(true) after its refresh interval, and consumeAdLoad hands out the cached result and
 * cancels the loader.
 */
package com.welrenex.postitial.loader;

import com.welrenex.android.configuration.AdModule;
import com.welrenex.context.WelreNexContext;
import com.welrenex.data.pojos.TerminationType;
import com.welrenex.postitial.launcher.AdStatesMachine;
import com.welrenex.postitial.loader.PriorityAdLoaderEngine.AdLoad;
import com.welrenex.postitial.loader.PriorityAdLoaderEngine.LoadedAd;
import com.welrenex.postitial.loader.PriorityAdLoaderEngine.NoAd;
import com.welrenex.postitial.loader.PriorityAdLoaderEngine.SkippedAd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import llc.ufwa.data.resource.loader.ResourceLoader;
import llc.ufwa.util.StopWatch;

import org.slf4j.Logger;

public class LoadAndCacheAdLoader {
	private final static Logger logger = org.slf4j.LoggerFactory.getLogger(LoadAndCacheAdLoader.class);
	private final WelreNexContext context;
	private final ExecutorService threads;
	/**
	 * Set only by cancel and never reset; once set, isLoaded is false and loadAndCache throws.
	 */
	private volatile boolean cancelled;
	/**
	 * Null until the loading task stores its first result under the object lock.
	 */
	private volatile AdLoad loadedAd;
	private final ResourceLoader<TerminationType, AdModule> adModules;

	private final com.welrenex.postitial.client.AdClientImpl.AdClientStateMachine adClientStateMachine;
	private final AdStatesMachine adStatesMachine;
	private final AdLoaderListener loaderListener;
	/**
	 * Never reset to null, so once loading has started, loadAndCache will not start it again.
	 */
	private volatile Future<?> loading;
	/**
	 * Timer task whose completion cancels the whole loader when an ad expires.
	 */
	private volatile Future<?> refreshing;

	public interface AdCachedListener {
		void adCached();
	}

	public LoadAndCacheAdLoader(final WelreNexContext context, ExecutorService threads, final AdLoaderListener loaderListener, com.welrenex.postitial.client.AdClientImpl.AdClientStateMachine adClientStateMachine, AdStatesMachine adStatesMachine, ResourceLoader<TerminationType, AdModule> adModules) {
		this.adClientStateMachine = adClientStateMachine;
		this.adStatesMachine = adStatesMachine;
		this.context = context;
		this.threads = threads;
		this.loaderListener = loaderListener;
		this.adModules=adModules;
	}

	public AdStatesMachine getAdStatesMachine() {
		return adStatesMachine;
	}

	public synchronized void loadAndCache(final AdCachedListener adCachedListener) {
		if (cancelled) {
			throw new IllegalStateException("loader was cancelled");
		}
		// Only the first call starts loading; the listener passed in any later call is never
		// notified.
		if (this.loading==null) {
			// Delays are in seconds. With only 0 there is one immediate attempt; if it fails, the
			// next task finds the list empty and caches NoAd.
			final List<Integer> times = new ArrayList<Integer>();
			times.add(0);

			doLoads(times, adCachedListener);
		}
	}

	private synchronized void doLoads(final List<Integer> times, final AdCachedListener adCachedListener) {
		// When doLoads is called from inside the running task, the old future is that same task,
		// and it ends right after this call returns.
		final Future<?> oldLoading = loading;
		loading=threads.submit(new Runnable() {
			@Override
			public void run() {
				// Every task takes the head of the shared delay list, so each retry uses the next
				// delay.
				if (times.size() > 0) {
					int myTime = times.remove(0);
					try {
						StopWatch watch = new StopWatch();
						watch.start();
						// Polls every 100 ms; an interrupt while waiting ends the task through the
						// catch below, with nothing cached.
						while (!adClientStateMachine.isInitialized()) {
							Thread.sleep(100);
						}
						if (!adClientStateMachine.isAdsEnabled()) {
							loaderListener.adFailedDueToBadConfigs();
							AdLoad loaded = new NoAd();
							synchronized (LoadAndCacheAdLoader.this) {
								loadedAd = loaded;
							}
							// The listener runs as its own executor task, after loadedAd has been
							// set.
							threads.execute(new Runnable() {
								@Override
								public void run() {
									adCachedListener.adCached();
								}
							});
						} else {
							if (myTime > 0) {
								// For example, a delay of 5 becomes a 5000 ms sleep.
								Thread.sleep(myTime * 1000);
							}
							final AdLoad adLoad = LoadAndCacheAdLoader.this.attemptLoad();
							logger.debug("loadAttempt "+adLoad);
							if (adLoad instanceof LoadedAd || adLoad instanceof SkippedAd) {
								if (adLoad instanceof LoadedAd) {
									LoadedAd myLoadedAd = ((LoadedAd) adLoad);
									final TerminationType terminationType = myLoadedAd.getTerminationType();
									if(myLoadedAd.getRefreshedAd().expires()){
										// The refresh interval is in seconds, so 30 becomes 30000
										// ms; the expiry timer is scheduled before the ad is
										// cached.
										long refreshIntervalMillis =  terminationType.getRefreshInterval()*1000;
										expireLoaded(refreshIntervalMillis,adCachedListener);
									}
								}
								
								synchronized (LoadAndCacheAdLoader.this) {
									loadedAd = adLoad;
								}
								threads.execute(new Runnable() {
									@Override
									public void run() {
										adCachedListener.adCached();
									}
								});
							} else {
								// Any other result, such as NoAd, triggers a retry with the
								// remaining delays.
								doLoads(times, adCachedListener);
							}
						}
					}catch(InterruptedException interupt){
						LoadAndCacheAdLoader.logger.error("ERROR:",interupt);
					}
				} else {
					// Once the delays run out, NoAd is cached and the listener is still notified,
					// so the caller always hears a result.
					AdLoad loaded = new NoAd();
					synchronized (LoadAndCacheAdLoader.this) {
						loadedAd = loaded;
					}
					threads.execute(new Runnable() {
						@Override
						public void run() {
							adCachedListener.adCached();
						}
					});
				}
			}
		});
		if(oldLoading!=null){
			oldLoading.cancel(true);
		}
	}
	
	
	private synchronized void expireLoaded(final long refreshIntervalMillis,final AdCachedListener adCachedListener){
		logger.debug("expire load");
		// A zero or negative interval means no timer is scheduled and the ad never expires this
		// way.
		if(refreshIntervalMillis>0){
			refreshing=threads.submit(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(refreshIntervalMillis);
						// Expiry cancels the loader and shuts down its executor; after that,
						// isLoaded returns false.
						cancel(true);
					} catch (InterruptedException e) {
						logger.warn("interrupted 1",e);
					}
				}
			});
		}
	}

	/**
	 * Each attempt uses a fresh engine; an AdLoadException is reported as bad configs and turned
	 * into NoAd, which makes doLoads retry.
	 */
	private AdLoad attemptLoad() {
		logger.debug("attempt ad load");
		try {
			PriorityAdLoaderEngine loader = new PriorityAdLoaderEngine(context, loaderListener, this.adClientStateMachine, this.adStatesMachine,adModules);
			return loader.loadAd();
		} catch (AdLoadException e) {
			loaderListener.adFailedDueToBadConfigs();
			logger.error("couldn't load ad", e);
			return new NoAd();
		}
	}

	/**
	 * Returns whatever is cached, possibly null or NoAd, and cancels without shutting down the
	 * executor; loadedAd is not cleared, so a repeat call returns the same value.
	 */
	public synchronized AdLoad consumeAdLoad() {
		logger.debug("consume ad load");
		AdLoad myAd=loadedAd;
		cancel(false);
		return myAd;

	}

	public synchronized boolean isLoaded() {
		// A cached NoAd counts as not loaded.
		return (loadedAd != null) && (!cancelled)&&!(loadedAd instanceof NoAd);
	}

	public synchronized void cancel(boolean shutdownThreads) {
		logger.debug("cancel called");
		try {
			// Does nothing if loading never started, so cancelled then stays false.
			if (loading!=null) {
				loading.cancel(true);
				if(refreshing!=null){
					refreshing.cancel(true);
				}
				cancelled = true;

				StopWatch watch = new StopWatch();
				watch.start();
				if(shutdownThreads){
					// Shutdown runs as an executor task: it first stops new tasks, then forces a
					// stop ten seconds later.
					threads.execute(new Runnable() {
						@Override
						public void run() {
							logger.debug("cancelled shutting down threads");
							threads.shutdown();
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e) {
								logger.error("ERROR:",e);
							}
							threads.shutdownNow();
						}
					});
				}
			}
		} catch (Throwable t) {
			logger.debug("failed cancel", t);
		}

	}
}

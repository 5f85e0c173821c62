package com.welrenex.postitial.client;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.welrenex.PicDial.beans.web.request.PostitialConfigurationRequest;
import com.welrenex.PicDial.beans.web.response.PostitialConfigurationResponse;
import com.welrenex.android.configuration.AdModule;
import com.welrenex.android.configuration.LoadedParams;
import com.welrenex.android.configuration.PostitialControlObject;
import com.welrenex.android.configuration.Refreshable;
import com.welrenex.android.resource.id.IDs;
import com.welrenex.configuration.AdLaunchType;
import com.welrenex.context.WelreNexContext;
import com.welrenex.data.pojos.RetrievedPackage;
import com.welrenex.data.pojos.TerminationType;
import com.welrenex.postitial.configuration.module.HighlanderRefreshable;
import com.welrenex.postitial.launcher.AdStatesMachine;
import com.welrenex.postitial.loader.AdLoaderListener;
import com.welrenex.postitial.loader.AdSessionDetection;
import com.welrenex.postitial.loader.LoadAndCacheAdLoader;
import com.welrenex.postitial.loader.PriorityAdLoaderEngine;
import com.welrenex.service.dao.WelreNexServiceDAO;
import com.welrenex.service.dao.WelreNexServiceDAOImpl;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.data.resource.loader.DefaultResourceLoader;
import llc.ufwa.data.resource.loader.ResourceLoader;
import llc.ufwa.data.resource.provider.DefaultResourceProvider;
import llc.ufwa.data.resource.provider.ResourceProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The postitial client: fetches the postitial configuration from the service, loads and caches one ad from its ad
 * sources in priority order (each source's account id is its Highlander magic string), and shows the ad full screen
 * at the launch type its source's trigger names (the trigger is the AdLaunchType's ordinal). An ad that has been
 * shown, has expired or was not found is loaded again at the next show.
 */
public class AdClientImpl implements AdLoaderListener {

	private static final Logger logger = LoggerFactory.getLogger(AdClientImpl.class);

	/** The configuration as the loaders read it. */
	public static class AdClientStateMachine {
		private volatile boolean initialized;
		private volatile boolean adsEnabled;
		private volatile String assets;
		private volatile List<TerminationType> types = new ArrayList<TerminationType>();

		public boolean isInitialized() {
			return initialized;
		}

		public boolean isAdsEnabled() {
			return adsEnabled;
		}

		public String getAssets() {
			return assets;
		}

		/** The ad sources, highest priority (lowest number) first. */
		public List<TerminationType> getTypesPriorty() {
			return new ArrayList<TerminationType>(types);
		}

		void configure(PostitialConfigurationResponse configuration) {
			if (configuration != null) {
				List<TerminationType> sorted = new ArrayList<TerminationType>(configuration.getTerminationTypes());
				Collections.sort(sorted, new Comparator<TerminationType>() {
					@Override
					public int compare(TerminationType a, TerminationType b) {
						return Integer.compare(a.getPriority(), b.getPriority());
					}
				});
				types = sorted;
				assets = configuration.getAssets();
				adsEnabled = configuration.isEnabled();
			}
			initialized = true;
		}
	}

	private final WelreNexContext context;
	private final ResourceLoader<WelreNexServiceDAO.Service, HttpURLConnection> service;
	private final PostitialConfigurationRequest configurationRequest;
	private final String buildCv;
	private final ExecutorService bulkThreads = Executors.newCachedThreadPool();
	private final AdClientStateMachine stateMachine = new AdClientStateMachine();
	private volatile AdStatesMachine adStatesMachine = new AdStatesMachine(0, 0);
	private LoadAndCacheAdLoader.AdCachedListener adReady;
	private LoadAndCacheAdLoader loader;
	private boolean loadDone;
	/** The source of the last ad retrieved. */
	private volatile TerminationType retrieved;

	/** service: the connections to the postitial service; buildCv: the app's version, the SCHEMA_ key's suffix. */
	public AdClientImpl(WelreNexContext context, ResourceLoader<WelreNexServiceDAO.Service, HttpURLConnection> service,
			PostitialConfigurationRequest configurationRequest, String buildCv) {
		this.context = context;
		this.service = service;
		this.configurationRequest = configurationRequest;
		this.buildCv = buildCv;
	}

	/** Fetches the configuration and starts loading once; adReady hears each ad that is loaded. */
	public synchronized void start(LoadAndCacheAdLoader.AdCachedListener adReady) {
		if (this.adReady != null) {
			return;
		}
		this.adReady = adReady;
		bulkThreads.execute(new Runnable() {
			@Override
			public void run() {
				PostitialConfigurationResponse configuration = null;
				try {
					WelreNexServiceDAO dao = new WelreNexServiceDAOImpl(service, new Callback<Void, Void>() {
						@Override
						public Void call(Void value) {
							logger.info("the service has an update");
							return null;
						}
					}, context.getAdID());
					configuration = dao.getPostConfiguration(configurationRequest);
					adStatesMachine = new AdStatesMachine(configuration.getMaxAdsPerDay(), configuration.getInterval());
				} catch (Exception e) {
					logger.error("no postitial configuration", e);
				}
				stateMachine.configure(configuration);
				load();
			}
		});
	}

	private synchronized void load() {
		loadDone = false;
		retrieved = null;
		final LoadAndCacheAdLoader myLoader = new LoadAndCacheAdLoader(context, Executors.newCachedThreadPool(), this,
				stateMachine, adStatesMachine, new DefaultResourceLoader<TerminationType, AdModule>() {
					@Override
					public AdModule get(TerminationType type) {
						return module(type);
					}
				});
		loader = myLoader;
		myLoader.loadAndCache(new LoadAndCacheAdLoader.AdCachedListener() {
			@Override
			public void adCached() {
				synchronized (AdClientImpl.this) {
					loadDone = true;
				}
				// a skipped load is loaded but retrieved no ad
				if (myLoader.isLoaded() && retrieved != null) {
					adReady.adCached();
				}
			}
		});
	}

	private AdModule module(final TerminationType type) {
		final Refreshable refreshable = new HighlanderRefreshable(context, new PostitialControlObject() {
			@Override
			public ResourceProvider<TerminationType> getMagicStringProvider() {
				return new DefaultResourceProvider<TerminationType>() {
					@Override
					public TerminationType provide() {
						return type;
					}
				};
			}
		}, buildCv, type.getPartnerAdSourceId(), bulkThreads);
		return new AdModule() {
			@Override
			public Refreshable getRefreshable() {
				return refreshable;
			}

			@Override
			public int getPI() {
				return type.getPartnerAdSourceId();
			}

			@Override
			public String getCV() {
				return buildCv;
			}
		};
	}

	/**
	 * On the main thread: shows the loaded ad over the activity when its source's trigger is this launch type and the
	 * limits allow an ad now; a tap on its close button takes it away. Starts a new load when the last one is over
	 * and left nothing to show, or when it was skipped.
	 */
	public synchronized boolean show(Activity activity, final AdLaunchType launchType) {
		if (loader == null) {
			return false;
		}
		if (!loader.isLoaded()) {
			if (loadDone) {
				load();
			}
			return false;
		}
		// a skipped load retrieved no source: it is consumed below and the next load starts
		TerminationType source = retrieved;
		if (source != null) {
			int trigger = source.getTriggerID();
			if (trigger < 0 || trigger >= AdLaunchType.values().length || AdLaunchType.values()[trigger] != launchType
					|| !(new AdSessionDetection(context, adStatesMachine).detectAd(launchType) instanceof AdSessionDetection.AdDetected)) {
				return false;
			}
		}
		PriorityAdLoaderEngine.AdLoad adLoad = loader.consumeAdLoad();
		load();
		if (!(adLoad instanceof PriorityAdLoaderEngine.LoadedAd)) {
			return false;
		}
		PriorityAdLoaderEngine.LoadedAd loaded = (PriorityAdLoaderEngine.LoadedAd) adLoad;
		final LoadedParams.AdLifeCycleEvents events = loaded.getRefreshedAd().getLoadedParams().getLifeCycleEvents();
		events.onPreImpression(launchType);
		final FrameLayout frame = new FrameLayout(activity);
		frame.setId(IDs.holder);
		frame.setBackgroundColor(Color.BLACK);
		frame.addView(loaded.getRefreshedAd().adView().getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Button close = new Button(activity);
		close.setId(IDs.close);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ViewGroup) frame.getParent()).removeView(frame);
				events.onDismissed(launchType);
			}
		});
		frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.END));
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(frame, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		events.onPostImpression(launchType);
		adStatesMachine.shown(loaded.getTerminationType());
		return true;
	}

	@Override
	public void adFailedDueToBadConfigs() {
		logger.info("the postitial configuration allows no ad");
	}

	@Override
	public void adRetrieved(RetrievedPackage retrievedPackage) {
		retrieved = retrievedPackage.getTerminationType();
		logger.info("postitial retrieved from source " + retrievedPackage.getPI() + ", ad type " + retrievedPackage.getAdType());
	}
}

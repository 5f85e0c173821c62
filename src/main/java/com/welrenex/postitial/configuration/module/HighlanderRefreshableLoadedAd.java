/*
 * Holds one loaded ad's view, load time, properties and start callback, and serves them to a
 * caller that refreshes ads. getLoadedParams wires ad lifecycle events back into this object:
 * after an impression the launch type goes to the start callback, and a dismissal goes to the
 * container listener. Whether the ad expires depends only on one property key.
 */
package com.welrenex.postitial.configuration.module;

import com.welrenex.android.configuration.LoadedParams;
import com.welrenex.android.configuration.PropertyStates;
import com.welrenex.android.configuration.Refreshable;
import com.welrenex.configuration.AdLaunchType;
import com.welrenex.context.WelreNexView;
import com.welrenex.highlander.engine.render.AdContainerEvents;

import java.util.HashMap;
import java.util.Map;

import llc.ufwa.concurrency.Callback;

import org.slf4j.Logger;

public class HighlanderRefreshableLoadedAd implements Refreshable.LoadedAd {
	private final static Logger logger = org.slf4j.LoggerFactory.getLogger(HighlanderRefreshableLoadedAd.class);
	private final AdContainerEvents listener;
	private final PropertyStates propertiesStates;
	private final WelreNexView createdView;
	private final long loadedTime;
	private final Callback<Void, AdLaunchType> onStart;
	private final Map<String, String> properties;

	public HighlanderRefreshableLoadedAd(final long loadedTime, final Callback<Void, AdLaunchType> onStart, final WelreNexView createdView, final Map<String, String> hereProperties, final AdContainerEvents listener_) {
		listener = listener_;
		// PropertyStates gets its own copy of the map, separate from the copy that expires()
		// reads, so later changes to the caller's map reach neither.
		propertiesStates = new PropertyStates(new HashMap<String, String>(hereProperties));
		this.createdView = createdView;
		this.loadedTime = loadedTime;
		this.onStart = onStart;
		properties = new HashMap<String, String>(hereProperties);
	}

	@Override
	public AdContainerEvents getListener() {
		return listener;
	}

	@Override
	public LoadedParams getLoadedParams() {
		// Each call builds a new LoadedParams with a new events object; pre-impression is
		// deliberately a no-op.
		return new LoadedParams(loadedTime, new LoadedParams.AdLifeCycleEvents() {
			@Override
			public void onPreImpression(final AdLaunchType adLaunchType) {
			}

			@Override
			public void onPostImpression(final AdLaunchType adLaunchType) {
				logger.debug("post impresssion");
				// After an impression, this is the only path by which the launch type reaches the
				// caller.
				onStart.call(adLaunchType);
			}

			@Override
			public void onDismissed(final AdLaunchType adLaunchType) {
				listener.onDismissed();
			}
		});
	}

	@Override
	public boolean expires() {
		// Only the key's presence counts; its value, even an empty one, is ignored, so an ad
		// expires unless the key is present.
		return !properties.containsKey("NOT_EXPIRING_AD");
	}

	@Override
	public WelreNexView adView() {
		return createdView;
	}

	@Override
	public PropertyStates getPropertyStates() {
		return propertiesStates;
	}

}

package com.welrenex.android.configuration;

import com.welrenex.context.WelreNexView;
import com.welrenex.highlander.engine.render.AdContainerEvents;

import java.util.Map;

/**
 * An ad source that loads a fresh ad of a given type on request.
 */
public interface Refreshable {

	interface RefreshedAd {
	}

	/** No ad this time. */
	interface NoAd extends RefreshedAd {
	}

	/** An ad ready to show. */
	interface LoadedAd extends RefreshedAd {

		AdContainerEvents getListener();

		LoadedParams getLoadedParams();

		boolean expires();

		WelreNexView adView();

		PropertyStates getPropertyStates();
	}

	RefreshedAd refresh(AdSpec adType, Map<String, String> systemParams);
}

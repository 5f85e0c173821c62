package com.welrenex.highlander.engine;

import com.welrenex.highlander.exception.HighlanderException;

import java.util.Map;

/**
 * A solicited ad: the reply's properties and the view that shows it.
 */
public interface DefaultLoadedAd {

	Map<String, String> getResponseProperties();

	void createAdView(CreateAdCallback callback) throws HighlanderException;

	void adViewShown();
}

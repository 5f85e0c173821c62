package com.welrenex.highlander;

import com.welrenex.highlander.engine.DefaultLoadedAd;

/**
 * Hears how a Highlander load ends (the first failure only) and what the user does with the ad.
 */
public interface HighlanderListener {

	void onFailure(Throwable throwable);

	void adLoaded(DefaultLoadedAd loadedAd);

	void adClicked();

	void adClosed();
}

package com.welrenex.postitial.loader;

import com.welrenex.data.pojos.RetrievedPackage;

/**
 * Hears what the ad loaders find: an ad retrieved, or a configuration that allows none.
 */
public interface AdLoaderListener {

	void adFailedDueToBadConfigs();

	void adRetrieved(RetrievedPackage retrievedPackage);
}

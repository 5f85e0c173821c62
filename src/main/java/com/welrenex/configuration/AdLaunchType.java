package com.welrenex.configuration;

/**
 * How an ad comes to be shown.
 */
public enum AdLaunchType {
	INTERSTITIAL,
	AFTER_EXIT_BACK,
	AFTER_EXIT_HOME,
	BANNER
}

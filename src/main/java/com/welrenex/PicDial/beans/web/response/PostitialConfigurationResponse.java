package com.welrenex.PicDial.beans.web.response;

import com.welrenex.data.pojos.TerminationType;

import java.util.HashSet;
import java.util.Set;

/**
 * Postitial ad configuration received from the server
 */
public class PostitialConfigurationResponse extends GeneralResponse {

	private final Set<TerminationType> terminationTypes = new HashSet<TerminationType>();
	private final int maxAdsPerDay;
	private final int interval;
	private final boolean enabled;
	private final String configVersion;
	private final boolean eventsDisabled;
	private final String assets;
	private final String homeScreens;
	/**
	 * Not final, unlike the other fields, though it is set only in the constructor.
	 */
	private boolean kitkatRMEnable;

	/**
	 * @param maxAdsPerDay
	 *            The max number of ads that can be shown in a day
	 * @param interval
	 *            The amount of time between ads
	 * @param enabled
	 *            Whether or not ads should be shown to the user
	 * @param status
	 *            The response code from the server
	 * @param statusText
	 *            The response from the server
	 * @param rawResponse
	 *            The raw response from the server
	 */
	public PostitialConfigurationResponse(String configVersion, int maxAdsPerDay, int interval, boolean enabled,
			String status, String statusText, String rawResponse, Set<TerminationType> terminationTypes,
			boolean eventsDisabled, String assets, String homeScreens, boolean kitkatRMEnableRaw) {
		// Only configVersion is checked for null; the other strings may be null.
		super(status, statusText, rawResponse);
		if (configVersion == null)
			throw new NullPointerException("<PostitialconfigurationResponse><1>, PCFV cannot be null");
		// Set first, but its place before the other assignments does not matter, as none depend on
		// it.
		this.kitkatRMEnable = kitkatRMEnableRaw;
		this.maxAdsPerDay = maxAdsPerDay;
		this.interval = interval;
		this.enabled = enabled;
		this.configVersion = configVersion;
		// Copies the given set, so a null set throws here and later changes by the caller have no
		// effect.
		this.terminationTypes.addAll(terminationTypes);
		this.eventsDisabled = eventsDisabled;
		this.assets = assets;
		this.homeScreens = homeScreens;

	}

	public String getAssets() {
		return assets;
	}

	public String getHomeScreens() {
		return homeScreens;
	}

	public String getConfigVersion() {
		return configVersion;
	}

	/** @return true if events are disabled */
	public boolean isEventsDisabled() {
		return eventsDisabled;
	}

	/**
	 * @return The max number of ads that can be shown in a day
	 */
	public int getMaxAdsPerDay() {
		return maxAdsPerDay;
	}

	/**
	 * @return The amount of time required between ads
	 */
	public int getInterval() {
		return interval;
	}

	/**
	 * @return Whether ads should be used or not(a false value indicates that ads should be disabled)
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public boolean isKitkatRMEnable() {
		return kitkatRMEnable;
	}

	public Set<TerminationType> getTerminationTypes() {
		// A new set per call, so callers cannot change the stored termination types.
		return new HashSet<TerminationType>(terminationTypes);
	}

}

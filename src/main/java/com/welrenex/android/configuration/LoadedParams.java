package com.welrenex.android.configuration;

import com.welrenex.configuration.AdLaunchType;

/**
 * Contains configuration values for a particular loaded item(ex: ad
 * impression etc.):
 * <ul>
 * <li>The time that the item was loaded.</li>
 * <li>{@link AdLifeCycleEvents} that should be fired at different points during
 * the item's lifecycle</li>
 * </ul>
 * 
 */
public class LoadedParams {
	/**
	 * Defines methods for listening to the different points in an
	 * impressions/dismissal's lifecycle. <br/>
	 * The following distinctions are made:
	 * <ul>
	 * <li>onPreImpression is fired before an actual impression is made(this
	 * method, will only fire if an impression is made, if an impression is not
	 * made it will not invoke this method.</li>
	 * <li>onPostImpression is fired after an impression is made(this method,
	 * will only fire if an impression is made, if an impression is not made it
	 * will not invoke this method.)</li>
	 * <li>onDismissed fires when the ad has been dismissed.</li>
	 * </ul>
	 * 
	 */
	public static interface AdLifeCycleEvents {
		/**
		 * Called immediately before an impression is actually generated.
		 * 
		 * @param launchType
		 *            The type of the Impression
		 */
		public void onPreImpression(AdLaunchType launchType);

		/**
		 * Called immediately after an impression is generated.
		 * 
		 * @param launchType
		 *            The type of the Impression
		 */
		public void onPostImpression(AdLaunchType launchType);

		/***
		 * Called when the ad has been dismissed.
		 * 
		 * @param launchType
		 *            The type of the dismissal.
		 */
		public void onDismissed(AdLaunchType launchType);
	}

	/**
	 * Initial constructor.
	 * 
	 * @param loadedTime
	 *            the time that the item has been loaded.
	 * @param eventsListener
	 *            the listener for the item's lifecycle events
	 */
	public LoadedParams(long loadedTime, AdLifeCycleEvents eventsListener) {
		// The listener is stored as given, so it may be null.
		lifeCycleEvents = eventsListener;
		this.loadedTime = loadedTime;
	}

	public long getLoadedTime() {
		return loadedTime;
	}

	public AdLifeCycleEvents getLifeCycleEvents() {
		return lifeCycleEvents;
	}

	private final AdLifeCycleEvents lifeCycleEvents;
	private final long loadedTime;
}

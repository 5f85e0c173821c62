/*
 * A click event for an ad source; besides the inherited source, ad type, timing and sequence
 * fields, it keeps the launch type the clicked ad was shown for.
 */
package com.welrenex.postitial.client.jobrunner.job;

import com.welrenex.data.pojos.TerminationType;

/**
 * An ad shown for a launch type was clicked.
 */
public class LogClickedJob extends LogAdSourceJob {

	private final int launchType;

	public LogClickedJob(final TerminationType type, final int launchType, final long time, final int sequence,
			final int adType, final int pi, final String cv) {
		super(type, time, sequence, adType, pi, cv);
		this.launchType = launchType;
	}

	public int getLaunchType() {
		return launchType;
	}
}

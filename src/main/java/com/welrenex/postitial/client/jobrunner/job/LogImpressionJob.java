/*
 * An impression event for an ad source; on top of the inherited fields it keeps both the launch
 * type the ad was shown for and the source id string, each stored as passed.
 */
package com.welrenex.postitial.client.jobrunner.job;

import com.welrenex.data.pojos.TerminationType;

/**
 * An ad from an ad source was shown for a launch type.
 */
public class LogImpressionJob extends LogAdSourceJob {

	private final int launchType;
	private final String sourceID;

	public LogImpressionJob(final TerminationType type, final int launchType, final long time, final int sequence,
			final int adType, final int pi, final String cv, final String sourceID) {
		super(type, time, sequence, adType, pi, cv);
		this.launchType = launchType;
		this.sourceID = sourceID;
	}

	public int getLaunchType() {
		return launchType;
	}

	public String getSourceID() {
		return sourceID;
	}
}

package com.welrenex.postitial.client.jobrunner.job;

import com.welrenex.data.pojos.TerminationType;

/**
 * An ad from an ad source was shown for a launch type.
 */
public class LogImpressionJob extends LogEventJob {

	private final TerminationType type;
	private final int launchType;
	private final int adType;
	private final int pi;
	private final String cv;
	private final String sourceID;

	public LogImpressionJob(final TerminationType type, final int launchType, final long time, final int sequence, final int adType, final int pi, final String cv, final String sourceID) {
		super(time, sequence);
		this.type = type;
		this.launchType = launchType;
		this.adType = adType;
		this.pi = pi;
		this.cv = cv;
		this.sourceID = sourceID;
	}

	public TerminationType getType() {
		return type;
	}

	public int getLaunchType() {
		return launchType;
	}

	public int getAdType() {
		return adType;
	}

	public int getPI() {
		return pi;
	}

	public String getCV() {
		return cv;
	}

	public String getSourceID() {
		return sourceID;
	}
}

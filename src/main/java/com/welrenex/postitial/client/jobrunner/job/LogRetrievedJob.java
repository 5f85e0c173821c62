package com.welrenex.postitial.client.jobrunner.job;

import com.welrenex.data.pojos.TerminationType;

/**
 * An ad was retrieved from an ad source.
 */
public class LogRetrievedJob extends LogEventJob {

	private final TerminationType type;
	private final int adType;
	private final int pi;
	private final String cv;
	private final String sourceID;

	public LogRetrievedJob(final TerminationType type, final long time, final int sequence, final int adType, final int pi, final String cv, final String sourceID) {
		super(time, sequence);
		this.type = type;
		this.adType = adType;
		this.pi = pi;
		this.cv = cv;
		this.sourceID = sourceID;
	}

	public TerminationType getType() {
		return type;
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

package com.welrenex.postitial.client.jobrunner.job;

import com.welrenex.data.pojos.TerminationType;

/**
 * Loading an ad from an ad source timed out.
 */
public class LogTimeoutJob extends LogEventJob {

	private final TerminationType type;
	private final int adType;
	private final int pi;
	private final String cv;

	public LogTimeoutJob(final TerminationType type, final long time, final int sequence, final int adType, final int pi, final String cv) {
		super(time, sequence);
		this.type = type;
		this.adType = adType;
		this.pi = pi;
		this.cv = cv;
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
}

package com.welrenex.postitial.client.jobrunner.job;

import com.welrenex.data.pojos.TerminationType;

/**
 * An ad event tied to one ad source: the source, the ad type and the package id and creative
 * version of the ad.
 */
public abstract class LogAdSourceJob extends LogEventJob {

	private final TerminationType type;
	private final int adType;
	private final int pi;
	private final String cv;

	protected LogAdSourceJob(final TerminationType type, final long time, final int sequence, final int adType,
			final int pi, final String cv) {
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

package com.welrenex.postitial.client.jobrunner.job;

import com.welrenex.data.pojos.TerminationType;

/**
 * An ad shown for a launch type was clicked.
 */
public class LogClickedJob extends LogEventJob {

	private final TerminationType type;
	private final int launchType;
	private final int adType;
	private final int pi;
	private final String cv;

	public LogClickedJob(final TerminationType type, final int launchType, final long time, final int sequence, final int adType, final int pi, final String cv) {
		super(time, sequence);
		this.type = type;
		this.launchType = launchType;
		this.adType = adType;
		this.pi = pi;
		this.cv = cv;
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
}

package com.welrenex.postitial.client.jobrunner.job;

/**
 * An ad was requested for a launch type.
 */
public class LogRequestedJob extends LogEventJob {

	private final int launchType;

	public LogRequestedJob(final long time, final int sequence, final int launchType) {
		super(time, sequence);
		this.launchType = launchType;
	}

	public int getLaunchType() {
		return launchType;
	}
}

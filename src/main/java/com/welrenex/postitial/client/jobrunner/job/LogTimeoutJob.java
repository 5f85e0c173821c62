package com.welrenex.postitial.client.jobrunner.job;

import com.welrenex.data.pojos.TerminationType;

/**
 * Loading an ad from an ad source timed out.
 */
public class LogTimeoutJob extends LogAdSourceJob {

	public LogTimeoutJob(final TerminationType type, final long time, final int sequence, final int adType, final int pi,
			final String cv) {
		super(type, time, sequence, adType, pi, cv);
	}
}

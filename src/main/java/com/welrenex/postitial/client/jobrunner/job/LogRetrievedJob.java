/*
 * A retrieval event for an ad source; it keeps the inherited fields and adds the source id string
 * as passed, with no launch type.
 */
package com.welrenex.postitial.client.jobrunner.job;

import com.welrenex.data.pojos.TerminationType;

/**
 * An ad was retrieved from an ad source.
 */
public class LogRetrievedJob extends LogAdSourceJob {

	private final String sourceID;

	public LogRetrievedJob(final TerminationType type, final long time, final int sequence, final int adType, final int pi,
			final String cv, final String sourceID) {
		super(type, time, sequence, adType, pi, cv);
		this.sourceID = sourceID;
	}

	public String getSourceID() {
		return sourceID;
	}
}

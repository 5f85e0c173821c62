package com.welrenex.postitial.client.jobrunner.job;

/**
 * An ad event waiting to be logged to the service: when it happened and its place in the sequence.
 */
public abstract class LogEventJob {

	private final long time;
	private final int sequence;

	protected LogEventJob(final long time, final int sequence) {
		this.time = time;
		this.sequence = sequence;
	}

	public int getSequence() {
		return sequence;
	}

	public long getTime() {
		return time;
	}
}

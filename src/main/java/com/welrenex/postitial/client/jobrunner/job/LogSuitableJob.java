package com.welrenex.postitial.client.jobrunner.job;

import java.util.ArrayList;
import java.util.List;

/**
 * A launch was found suitable for ads, with the ad type priority it goes by.
 */
public class LogSuitableJob extends LogEventJob {

	private final int launchType;
	private final List<Integer> adTypePriority;

	public LogSuitableJob(final int launchType, final long time, final int sequence, final List<Integer> adTypePriority) {
		super(time, sequence);
		this.launchType = launchType;
		this.adTypePriority = new ArrayList<Integer>(adTypePriority);
	}

	public int getLaunchType() {
		return launchType;
	}

	public List<Integer> getAdTypePriority() {
		return new ArrayList<Integer>(adTypePriority);
	}
}

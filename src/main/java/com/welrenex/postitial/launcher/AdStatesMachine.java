package com.welrenex.postitial.launcher;

import com.welrenex.data.pojos.TerminationType;

import java.util.HashSet;
import java.util.Set;

/**
 * Whether ads may be shown now, under the configuration's limits (ads a day, seconds between ads), and whether an
 * ad source gets its first or a subsequent chance.
 */
public class AdStatesMachine {

	public enum PossibilityType {
		FIRST_POSSIBILITY, SUBSEQUENT_POSSIBILITY
	}

	/** canShowAnyAds: allowed. */
	public static final int CAN_SHOW = 0;
	/** canShowAnyAds: the interval since the last ad has not passed. */
	public static final int INTERVAL_NOT_PASSED = 1;
	/** canShowAnyAds: today's ads are all shown. */
	public static final int DAILY_LIMIT_REACHED = 2;

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private final int maxAdsPerDay;
	private final long intervalMs;
	private final Set<TerminationType> tried = new HashSet<TerminationType>();
	private long lastShown;
	private long dayStart;
	private int shownToday;

	/** maxAdsPerDay 0 or less sets no daily limit. */
	public AdStatesMachine(int maxAdsPerDay, int intervalSeconds) {
		this.maxAdsPerDay = maxAdsPerDay;
		this.intervalMs = intervalSeconds * 1000L;
	}

	public synchronized int canShowAnyAds() {
		long now = System.currentTimeMillis();
		if (now - dayStart >= DAY_MS) {
			dayStart = now;
			shownToday = 0;
		}
		if (maxAdsPerDay > 0 && shownToday >= maxAdsPerDay) {
			return DAILY_LIMIT_REACHED;
		}
		if (lastShown > 0 && now - lastShown < intervalMs) {
			return INTERVAL_NOT_PASSED;
		}
		return CAN_SHOW;
	}

	public synchronized PossibilityType getPossibilityType(TerminationType type) {
		return tried.contains(type) ? PossibilityType.SUBSEQUENT_POSSIBILITY : PossibilityType.FIRST_POSSIBILITY;
	}

	public synchronized void skip(TerminationType type) {
		tried.add(type);
	}

	/** An ad of the source was shown now. */
	public synchronized void shown(TerminationType type) {
		canShowAnyAds();
		tried.add(type);
		lastShown = System.currentTimeMillis();
		shownToday++;
	}
}

/*
 * Decides whether an ad may be shown for a launch type. A network connection is required first,
 * then the ad state machine must report CAN_SHOW for one of the four handled types. The answer is
 * returned as an instance of a data-free marker subclass, so callers test it with instanceof.
 */
package com.welrenex.postitial.loader;

import com.welrenex.configuration.AdLaunchType;
import com.welrenex.context.WelreNexContext;
import com.welrenex.postitial.launcher.AdStatesMachine;

public class AdSessionDetection {
	private final AdStatesMachine adStatesMachine;
	private final WelreNexContext context;

	public AdSessionDetection(final WelreNexContext context_, AdStatesMachine adStatesMachine) {
		this.adStatesMachine = adStatesMachine;
		this.context = context_;
	}

	public static class AdDetection {
	}

	public static class AdNotDetected extends AdDetection {
	}

	public static class AdDetected extends AdDetection {
	}

	public AdDetection detectAd(final AdLaunchType type) {
		// The initial true is always overwritten in the connected branch.
		boolean detected = true;
		final boolean isConnected = context.isNetworkConnected();
		if (isConnected) {
			switch (type) {
				case INTERSTITIAL:
				case AFTER_EXIT_BACK:
				case AFTER_EXIT_HOME:
					detected = (adStatesMachine.canShowAnyAds() == AdStatesMachine.CAN_SHOW);
					break;
				case BANNER:
					detected = (adStatesMachine.canShowAnyAds() == AdStatesMachine.CAN_SHOW);
					break;
				// Any other launch type is never detected, even when ads could be shown.
				default:
					detected = false;
					break;
			}
			if (detected) {
				return new AdDetected();
			} else {
				return new AdNotDetected();
			}
		} else {
			return new AdNotDetected();
		}
	}

}

/*
 * Wraps an InMobi banner, in a normal or a 13-plus variant, as one ad provider. setup initializes
 * the SDK and builds the banner on the UI thread while the caller waits on a lock and condition.
 * requestFreshAd posts a throttled load and waits on the same condition, which onAdLoadSucceeded
 * and onAdLoadFailed signal. A difference between lastAdReceived and lastAdDelivered marks a
 * loaded ad that has not yet been handed over.
 */
package com.ixtenix.talkingfriends.ad;

import android.view.View;
import android.widget.RelativeLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.ixtenix.talkingfriends.InmobiManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class InMobiAdProvider extends AdProviderBase implements InMobiBanner.BannerAdListener {

	private static final String TAG = "InMobiAdProvider";
	private InMobiBanner adView;
	private ReentrantLock adReceivedLock;
	private volatile long lastAdReceived;
	private volatile long lastAdDelivered;
	private Condition adReceivedCond;
	private long lastLoadBannerTm;
	/**
	 * 60000 / 3 = 20000 ms, the shortest gap allowed between two banner loads.
	 */
	private static final long LOAD_BANNER_MIN_TIME_MS = 60000 / 3;

	public InMobiAdProvider(AdManager adManager, int width, boolean is13plus) {

		super(adManager, width);

		this.is13plus = is13plus;
		this.name = is13plus ? "InMobi-13plus" : "InMobi";

		// Created in the constructor, so the lock and condition exist before setup or any callback
		// runs.
		adReceivedLock = new ReentrantLock();
		adReceivedCond = adReceivedLock.newCondition();
	}

	public void setup() {
		if (adView != null) {
			super.setup();
		} else {
			final Long bannerPlacementId = is13plus ? AdParams.InMobi.bannerPlacement13Plus : AdParams.InMobi.bannerPlacement;
			// Throws MissingAdProviderIdException when the chosen variant has no placement ID,
			// before any view is built.
			if (bannerPlacementId == null) {
				throw new MissingAdProviderIdException(getName() + " banner placement is missing");
			}

			// The 13-plus variant refuses to set up until over-13 ad positions are allowed,
			// throwing AgeGateNotPassedException.
			if (is13plus && !BaseAdManager.canUseOver13AdPositions()) {
				throw new AgeGateNotPassedException(this);

			} else {

				// Locking before posting makes the runnable's signal wait until await has released
				// the lock, so the signal cannot be missed.
				adReceivedLock.lock();
				try {
					adManager.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							InmobiManager.initInMobi(adManager.isInDebugMode(), adManager.getActivity());
							adView = new InMobiBanner(adManager.getActivity(), bannerPlacementId);
							adView.setListener(InMobiAdProvider.this);
							// Auto refresh is off, so new banners arrive only through loadBanner.
							adView.setEnableAutoRefresh(false);

							RelativeLayout topLevel = createTopLevel(adView);
							topLevel.addView(adView);
							setupLayout(topLevel);

							adReceivedLock.lock();
							try {
								adReceivedCond.signal();
							} finally {
								adReceivedLock.unlock();
							}
						}
					});
					adReceivedCond.await();
				} catch (InterruptedException e) {
					/* do not handle errors */
					return;
				} finally {
					adReceivedLock.unlock();
				}
			}
		}
	}

	@Override
	protected View getAdView() {
		return (View) adView.getParent();
	}

	@Override
	public boolean requestFreshAd() {

		boolean refreshed = false;

		if (lastAdDelivered != lastAdReceived) {
			lastAdDelivered = lastAdReceived;
			refreshed = true;
		} else if (!this.is13plus || BaseAdManager.canUseOver13AdPositions()) {
			adReceivedLock.lock();
			try {
				adManager.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadBanner();
					}
				});
				// A load skipped by the throttle in loadBanner produces no callback, so the wait
				// runs out to AD_REFRESH_TIMEOUT and ends as "fail-timeout".
				boolean signaled = adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT,
						TimeUnit.MILLISECONDS);

				if (!signaled) {
					failReason = "fail-timeout";
				} else if (lastAdDelivered != lastAdReceived) {
					// The recursive call finds the new timestamp, takes the delivery branch and
					// returns true.
					refreshed = requestFreshAd();
				}
			} catch (InterruptedException e) {
				/* do nothing */
			} finally {
				adReceivedLock.unlock();
			}
		}

		return refreshed;
	}

	/**
	 * Loads only if more than 20000 ms have passed since the last load; because lastLoadBannerTm
	 * starts at 0, the first call always loads. Example: with loads 15000 ms apart the second is
	 * skipped. At exactly 20000 ms it is skipped too, because the comparison is strict.
	 */
	private void loadBanner() {
		final long now = System.currentTimeMillis();
		if (now > lastLoadBannerTm + LOAD_BANNER_MIN_TIME_MS) {
			lastLoadBannerTm = now;
			adView.load();
		} else {
			new StringBuilder("At least 20, must pass between load calls. Time now: ").append(new Date(now));
		}
	}

	@Override
	public void onAdLoadSucceeded(InMobiBanner banner) {
		adReceivedLock.lock();
		try {
			lastAdReceived = System.currentTimeMillis();
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onAdLoadFailed(InMobiBanner banner,
			InMobiAdRequestStatus status) {
		new StringBuilder("onAdLoadFailed, status: ").append(status.getStatusCode());
		// NO_FILL becomes "fail-nofill" and any other status "fail-other"; the waiting requester
		// is woken either way.
		if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL) {
			failReason = "fail-nofill";
		} else {
			failReason = "fail-other";
		}
		adReceivedLock.lock();
		try {
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onAdDisplayed(InMobiBanner banner) {
		/* nothing */
	}

	@Override
	public void onAdDismissed(InMobiBanner banner) {
		/* nothing */
	}

	@Override
	public void onAdInteraction(InMobiBanner banner, Map<Object, Object> params) {
		/* nothing */
	}

	@Override
	public void onUserLeftApplication(InMobiBanner banner) {
		/* nothing */
	}

	@Override
	public void onAdRewardActionCompleted(InMobiBanner banner,
			Map<Object, Object> params) {
		/* nothing */
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getFingerPrint() {
		// The 13-plus variant reports fingerprint 35, and the normal one uses the base value.
		return is13plus ? 35 : super.getFingerPrint();
	}
}

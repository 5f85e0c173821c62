/*
 * Provides the shared behaviour of banner ad providers: weighted rotation bookkeeping, sliding the
 * ad view in and out of the manager's container, and reporting load results. onShow and onHide
 * post work to the manager's banner handler, where scrollToPosition and scrollToIdle move the
 * view's margins in ten steps with pauses between them and hand each relayout to the UI thread.
 * Subclasses supply getAdView and call setupLayout to place the view just out of sight. Before a
 * load they call markStartLoading, and after it markLoadedOK or markLoadFailed; failReason, which
 * the subclass sets, decides whether a failure is reported. compareTo orders providers by weight
 * and showQuota.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Util;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public abstract class AdProviderBase implements AdProvider {

	public static final int STATUS_OK = 0;
	public static final int STATUS_NOFILL = 1;
	public static final int STATUS_TIMEOUT = 2;
	public static final int STATUS_ERROR = 3;

	protected static final String NO_FILL = "fail-nofill";
	protected static final String TIMEOUT = "fail-timeout";
	protected static final String OTHER = "fail-other";

	protected BaseAdManager adManager;

	/**
	 * weight is the provider's share of showings, and showQuota is how much of it has been used;
	 * spendShowQuota adds weightDelta until showQuota reaches weight.
	 */
	private float weight;
	private float weightDelta;
	private float showQuota;

	private long loadStartMillis;
	private String remoteGridName;

	protected String failReason;

	protected long lastLoadTime;

	protected int index;
	protected String name;

	protected boolean alwaysHide;

	protected int width;

	boolean is13plus;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		// A width of 320 gives 50, and any other width, 728 included, gives 90.
		return width == 320 ? 50 : 90;
	}
	
	protected abstract View getAdView();

	public boolean isEnabled() {
		return true;
	}

	public AdProviderBase(BaseAdManager adManager) {
		this(adManager, 320);
	}

	public AdProviderBase(BaseAdManager adManager, int width) {
		this.adManager = adManager;
		this.width = width;
	}

	public void setWeightDelta(float delta) {
		this.weightDelta = delta;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public float getWeight() {
		return weight;
	}

	public void spendShowQuota() {
		showQuota += weightDelta;
	}

	public boolean isShowQuotaSpent() {
		return showQuota >= weight;
	}

	public void resetShowQuota() {
		showQuota = 0;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		return "adProvider = " + getName();
	}

	protected int getDesiredWidth(AdManager adManager) {
		return adManager.getAdWidthPX();
	}

	public void onResume() {
	}

	protected void switchedToIdle() {
	}

	protected void switchToActive() {
	}

	private static final int nSteps = 10;
	private static final long durationMillis = 250;
	/**
	 * 250 / 10 = 25 ms per step, so a full slide takes about ten 25 ms pauses.
	 */
	private static final long sleepMillis = durationMillis / nSteps;

	/**
	 * Sleeps between steps, so it runs on the banner handler and not on the UI thread; only
	 * requestLayout and hideAd are sent to the UI thread.
	 */
	protected void scrollToIdle() {

		final View v = getAdView();
		if (v == null) {
			return;
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v
				.getLayoutParams();
		int height = adManager.getAdContainer().getHeight();
		// The view is already fully out of sight when the margin's size equals the container
		// height.
		if (height != 0 && Math.abs(lp.bottomMargin) == height) {
			return;
		}
		// Example: a height of 100 gives a step of 10. The step is negated for bottom ads, so
		// their bottomMargin heads toward -height.
		int step = height / nSteps;
		step *= adManager.adsAtBottom ? -1 : 1;
		// With a container height of 0 the loop is skipped, and the view goes straight to idle and
		// is hidden.
		while (height != 0) {
			lp.bottomMargin += step;
			lp.topMargin -= step;
			// Clamps the overshoot: with a height of 105 and a step of 10, the margin reaches 110
			// after 11 steps; the step becomes 105 - 110 = -5 and the margin settles at 105 (at
			// -105 for bottom ads).
			if (Math.abs(lp.bottomMargin) > height) {
				step = height - Math.abs(lp.bottomMargin);
				step *= adManager.adsAtBottom ? -1 : 1;
				lp.bottomMargin += step;
				lp.topMargin -= step;
			}
			// The margins are changed on this thread, and only the relayout request goes to the UI
			// thread.
			adManager.getActivity().runOnUiThread(new Runnable() {

				public void run() {
					v.requestLayout();
				}

			});
			if (Math.abs(lp.bottomMargin) == height) {
				break;
			}
			try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
			}
		}
		switchedToIdle();
		adManager.getActivity().runOnUiThread(new Runnable() {

			public void run() {
				hideAd(v);
			}
		});
	}

	protected void hideAd(View adView) {
		adView.setVisibility(View.GONE);
	}

	protected void showAd() {
		try {
			getAdView().setVisibility(View.VISIBLE);
		} catch (NullPointerException e) {
			// cannot do anything about that here
		}
	}

	/**
	 * Makes the view visible first, then steps bottomMargin back toward 0 from the offset that
	 * setupLayout or scrollToIdle left. getAdView must return a view whose params are
	 * RelativeLayout.LayoutParams.
	 */
	protected void scrollToPosition() {
		switchToActive();
		adManager.getActivity().runOnUiThread(new Runnable() {

			public void run() {
				showAd();
			}
		});
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getAdView()
				.getLayoutParams();
		if (lp.bottomMargin == 0) {
			return;
		}
		// Example: a bottomMargin of -105 gives a step of -10.
		int step = lp.bottomMargin / nSteps;
		while (true) {
			lp.bottomMargin -= step;
			lp.topMargin += step;
			// d turns negative once the margin has passed zero on the far side: after 11 steps
			// from -105 the margin is +5, so d is -5 and step2 brings the margin to exactly 0.
			int d = lp.bottomMargin * (adManager.adsAtBottom ? -1 : 1);
			if (d < 0) {
				int step2 = lp.bottomMargin;
				lp.bottomMargin -= step2;
				lp.topMargin += step2;
			}
			adManager.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (getAdView() != null) {
						getAdView().requestLayout();
					}
				}

			});
			if (lp.bottomMargin == 0) {
				return;
			}
			try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
			}
		}
	}

	public void setup() {
		adManager.getActivity().runOnUiThread(new Runnable() {

			public void run() {
				showAd();
			}
		});
	}

	public void adFailed() {
	}

	protected void setupLayout(View adView) {
		// The height is read before addView. Bottom ads are pushed down by the container height
		// and top ads are pushed up by it, so the view starts out of sight, where scrollToPosition
		// expects it.
		int height = adManager.getAdContainer().getHeight();
		adManager.getAdContainer().addView(adView);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adView
				.getLayoutParams();
		if (adManager.adsAtBottom) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.topMargin = height;
			lp.bottomMargin = -height;
		} else {
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.topMargin = -height;
			lp.bottomMargin = height;
		}

		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	}

	protected void removeView(final View adView) {
		adManager.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				adManager.getAdContainer().removeView(adView);
			}
		});
	}

	public void onShow() {
		BaseAdManager.bannerHandler.post(new Runnable() {

			public void run() {
				scrollToPosition();
				// now being shown
			}
		});
	}

	public void onHide(final AdProvider nextAd) {
		// When the same provider is shown again it stays in place, unless alwaysHide forces the
		// slide out.
		if (nextAd != this || alwaysHide) {
			BaseAdManager.bannerHandler.post(new Runnable() {

				public void run() {
					scrollToIdle();
				}
			});
		}
	}

	/**
	 * Sets the layout width and height according to the ad width.
	 */
	protected void adjustLayout(RelativeLayout.LayoutParams params) {
		// Sizes are in dp, chosen by thresholds on getAdWidthLP and then rounded. Example: a width
		// of 500 with density 2 gives 468x60 dp, which is 936x120 px.
		Display display = adManager.getActivity().getWindowManager()
				.getDefaultDisplay();

		@SuppressWarnings("deprecation")
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		if (adManager.getAdWidthLP() >= 728) {
			params.width = Math.round(728 * metrics.density);
			params.height = Math.round(90 * metrics.density);
		} else if (adManager.getAdWidthLP() >= 468) {
			params.width = Math.round(468 * metrics.density);
			params.height = Math.round(60 * metrics.density);
		} else {
			params.width = Math.round(320 * metrics.density);
			params.height = Math.round(50 * metrics.density);
		}
	}
	
	public boolean useAdLabelMargin() {
		return true;
	}

	public String getName() {
		return getClass().getSimpleName();
	}
	
	public String getName(int pannelState) {
		return getName();
	}

	private static String carrier;
	
	private static Object carrierMonitor = new Object();
	
	/**
	 * The value is looked up once and cached under carrierMonitor. Any failure, including no
	 * callback or activity, stores "", so the lookup is not tried again and callers never get
	 * null.
	 */
	public static String getCarrier() {
		synchronized (carrierMonitor) {
			if (carrier == null) {
				try {
					TelephonyManager tm = (TelephonyManager) AdManager
							.getAdManagerCallback().getActivity()
							.getSystemService(Context.TELEPHONY_SERVICE);
					carrier = tm.getNetworkOperatorName();
				} catch (Throwable e) {
				}
				if (carrier == null) {
					carrier = "";
				}
			}
		}
		return carrier;
	}

	public void markStartLoading() {
		loadStartMillis = System.currentTimeMillis();
		failReason = null;
	}
	
	protected String getStatsName() {
		return "banner:" + getName();
	}
	
	protected void setLastLoadTime() {
		lastLoadTime = System.currentTimeMillis();
	}
	
	protected void resetLastLoadTime() {
		lastLoadTime = 0;
	}

	/**
	 * Sends stats under a key like banner:<name>:<width>:<index-1>, with the duration capped at
	 * AD_REFRESH_TIMEOUT. The logged res value uses the uncapped time.
	 */
	public void markLoadedOK() {
		long now = System.currentTimeMillis();
		setLastLoadTime();
		
		long dt = now - loadStartMillis;
		adManager.updateStats(getStatsName() + ":" + getWidth() + ":" + (index - 1), STATUS_OK,
				dt < AdManager.AD_REFRESH_TIMEOUT ? dt : AdManager.AD_REFRESH_TIMEOUT);

		// The list holds key and value pairs in turn. p5 is added only when the carrier name is
		// not empty.
		List<String> properties = new ArrayList<String>();

		properties.add("res");
		properties.add("" + (now - loadStartMillis));
		properties.add("p1");
		properties.add("ok");
		properties.add("p2");
		properties.add(getRemoteGridName());
		properties.add("p3");
		properties.add("" + (index - 1));
		
		String carrier = getCarrier();
		if (carrier.length() > 0) {
			properties.add("p5");
			properties.add(carrier);
		}

		adManager.logEvent("banner", "ads", properties.toArray(new String[0]));
		
		new StringBuilder("Provider = ").append(getName()).append(", dt = ").append(
				now - loadStartMillis).append(", carrier = ").append(getCarrier());
	}

	public void markLoadFailed() {
		// A failure is reported only if the subclass set failReason after markStartLoading cleared
		// it. NO_FILL maps to STATUS_NOFILL, TIMEOUT maps to STATUS_TIMEOUT, and anything else
		// maps to STATUS_ERROR.
		if (failReason != null) {
			long now = System.currentTimeMillis();
			long dt = now - loadStartMillis;
			adManager.updateStats(getStatsName() + ":" + getWidth() + ":" + (index - 1),
					failReason.equals(AdProviderBase.NO_FILL) ? STATUS_NOFILL
							: (failReason.equals(AdProviderBase.TIMEOUT) ? STATUS_TIMEOUT
									: STATUS_ERROR),
					dt < AdManager.AD_REFRESH_TIMEOUT ? dt : AdManager.AD_REFRESH_TIMEOUT);

			List<String> properties = new ArrayList<String>();

			properties.add("res");
			properties.add("" + (now - loadStartMillis));
			properties.add("p1");
			properties.add(failReason);
			properties.add("p2");
			properties.add(getRemoteGridName());
			properties.add("p3");
			properties.add("" + (index - 1));
			
			String carrier = getCarrier();
			if (carrier.length() > 0) {
				properties.add("p5");
				properties.add(carrier);
			}

			adManager.logEvent("banner", "ads", properties
					.toArray(new String[0]));

			new StringBuilder("Error = ").append(failReason).append(", provider = ")
					.append(getName()).append(", dt = ").append(now - loadStartMillis).append(", carrier = ").append(
							getCarrier());
		}
	}

	public String getGridName() {
		return name;
	}
	
	protected String getUserID() {
		return Util.getUdid(adManager.getActivity());
	}

	protected void adClickedMaybe() {
	}
	
	/**
	 * Wraps the ad content in a RelativeLayout of 728x90 dp when width is 728, or 320x50 dp
	 * otherwise. The sizes are truncated by the int cast rather than rounded.
	 */
	protected RelativeLayout createTopLevel(View adContent) {
		Display display = adManager.getActivity().getWindowManager()
				.getDefaultDisplay();

		@SuppressWarnings("deprecation")
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		RelativeLayout.LayoutParams lp;
		if (width == 728) {
			lp = new RelativeLayout.LayoutParams((int) (728 * metrics.density),
					(int) (90 * metrics.density));
		} else {
			lp = new RelativeLayout.LayoutParams((int) (320 * metrics.density),
					(int) (50 * metrics.density));
		}

		RelativeLayout adView = new RelativeLayout(adManager.getActivity()) {
			private int dex, dey;
			private int pid;
			private final long CLICK_DURATION_MS = 1000L;

			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				int action = ev.getAction();
				int actionCode = action & MotionEvent.ACTION_MASK;


				switch (actionCode) {
				case MotionEvent.ACTION_DOWN:
					dex = (int) ev.getX(0);
					dey = (int) ev.getY(0);
					pid = ev.getPointerId(0);
					break;
				case MotionEvent.ACTION_CANCEL:
					pid = -1;
					break;
				case MotionEvent.ACTION_UP:
					if (pid >= 0) {
						if (ev.getPointerId(0) == pid) {
							if (ev.getEventTime() - ev.getDownTime() <= CLICK_DURATION_MS) {
								adClickedMaybe();
							}
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (pid >= 0) {
						int index = ev.findPointerIndex(pid);
						if (index >= 0) {
							int x = (int)ev.getX(index);
							int y = (int)ev.getY(index);
							if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
								// Leaving the bounds cancels the candidate click for the rest of
								// the gesture.
								pid = -1;
								break;
							}
							int delta = getHeight() / 5;
							if (!(x <= dex + delta && x >= dex - delta) || !(y <= dey + delta && y >= dey - delta)) {
								pid = -1;
							}
						}
					}
					break;
				}
				return super.dispatchTouchEvent(ev);
			}

		};
		adView.setLayoutParams(lp);
		// The content gets its own copy of the same size and margins.
		adContent.setLayoutParams(new RelativeLayout.LayoutParams(
				(ViewGroup.MarginLayoutParams) lp));

		return adView;
	}
	
	public boolean isOffLine() {
		return false;
	}

	public boolean invalidateOnPause() {
		return false;
	}

	public int getFingerPrint() {
		return BaseAdManager.getFingerPrint(getGridName());
	}
	
	public long getLastLoadTime() {
		return lastLoadTime;
	}
	
	public static String getConnTypeForGA(Context context) {
		// Returns "0" offline, "1" online and "2" on wifi.
		return "" + (!Util.isOnline(context) ? 0 : (!Util.isOnWifi(context) ? 1 : 2));
	}
	
	public void setRemoteGridName(String name) {
		this.remoteGridName = name;
		new StringBuilder("gridName = ").append(remoteGridName);
	}

	public String getRemoteGridName() {
		return remoteGridName;
	}
	
	boolean isTestMode() {
		return adManager != null ? adManager.runAdsInTestMode() : false;
	}
	
	protected static String md5(String input) {
		// Returns the digest as 32 lowercase hex characters, with bytes under 0x10 padded with
		// '0'. Any failure to hash becomes a RuntimeException.
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(input.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException();
		}
		byte[] result = md5.digest();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < result.length; i++) {
			String s = Integer.toHexString((result[i] & 0xFF));
			if (s.length() == 1) {
				buf.append('0');
			}
			buf.append(s);
		}
		return buf.toString();
	}
	
	protected void adClicked() {
		resetLastLoadTime();	//	refetch ad immediately
		adManager.adClicked();
	}
	
	/**
	 * Expects another to be an AdProviderBase. Providers with quota left come first, highest
	 * weight first; then spent providers, highest weight first; zero-weight providers come last.
	 * Example: weight 3 with quota 1 sorts before weight 5 with quota 5.
	 */
	@Override
	public int compareTo(AdProvider another) {
		AdProviderBase anotherBase = (AdProviderBase) another;
		if (weight == 0 && anotherBase.weight == 0) {
			return 0;
		}
		if (weight == 0) {
			return 1;
		}
		if (anotherBase.weight == 0) {
			return -1;
		}
		if (showQuota >= weight && anotherBase.showQuota >= anotherBase.weight) {
			if (anotherBase.weight > weight) {
				return 1;
			}
			if (anotherBase.weight < weight) {
				return -1;
			}
			return 0;
		}
		if (showQuota >= weight) {
			return 1;
		}
		if (anotherBase.showQuota >= anotherBase.weight) {
			return -1;
		}
		if (weight > anotherBase.weight) {
			return -1;
		}
		if (weight < anotherBase.weight) {
			return 1;
		}
		return 0;
	}
}

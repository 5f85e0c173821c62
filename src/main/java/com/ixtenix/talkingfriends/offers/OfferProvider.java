package com.ixtenix.talkingfriends.offers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.repackaged.com.google.gson.Gson;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One offer wall: it lists offers for a slot, opens them, and collects the points earned. The
 * points of the providers without their own currency server are kept by the backend
 * ({@link #getO7Points}, {@link #spendO7Points}).
 */
public abstract class OfferProvider {
	private static final String TAG = OfferProvider.class.getName();

	/**
	 * Hours after an offer click at which rewards are polled: for 60 minutes at the first, for 15
	 * minutes at each later one.
	 */
	static final int[] REWARD_CHECK_INTERVALS = {0, 2, 6, 12, 24, 48};

	/** A cached offer list is used for this long. */
	private static final long CACHE_MAX_AGE = 3600000L;

	protected String providerID;
	protected boolean canPreload;
	protected boolean hasOwnUI;
	protected int minPoints;
	/** Offer points are divided by this; 0 is none. */
	protected int exchangeRateDenominator;
	protected Activity main = AdManager.getAdManagerCallback().getActivity();
	long lastRewardCheck;

	/** Fills offers with the offers of the slot. Runs off the UI thread. */
	protected abstract void getOffers(String slot, List<Offer> offers);

	/** Lists the slot's offers to the listener, from the cache while it is fresh. */
	public void loadOffers(String slot, OfferListener listener) {
		List<Offer> offers = null;
		try {
			listener.startOffersLoading();
			SharedPreferences prefs = getRewardPreferences();
			String cached = prefs.getString("cache." + slot, null);
			if (cached != null && System.currentTimeMillis() - prefs.getLong("cacheTime." + slot, 0) < CACHE_MAX_AGE) {
				offers = deserialise(cached);
			}
			if (offers == null) {
				offers = new ArrayList<Offer>();
				getOffers(slot, offers);
				String s = serialise(offers);
				if (s != null && !offers.isEmpty()) {
					prefs.edit().putString("cache." + slot, s).putLong("cacheTime." + slot, System.currentTimeMillis()).commit();
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "loading offers failed", t);
		}
		listener.offersLoaded(offers == null ? new ArrayList<Offer>() : offers);
	}

	/** Records the click, which starts the reward polling intervals again. */
	public void startOffer(Offer offer) {
		getRewardPreferences().edit().putLong("lastOfferClick", System.currentTimeMillis())
				.putInt("lastIntervalPassed", 0).remove("lastOfferCheck").commit();
	}

	public boolean shouldCloseOffers() {
		return true;
	}

	/** A new session lifts the wait between polls. */
	void startSession() {
		lastRewardCheck = 0;
	}

	/** Polls the points earned and hands them to the app. */
	void checkRewards() {
		AdManager.getAdManagerCallback().gotPoints(this, getPoints());
	}

	protected int getPoints() {
		return getO7Points(getProviderID(), getUserID(), main.getPackageName());
	}

	public void spendPoints(int points) {
		clearCache();
		spendO7Points(points, getProviderID(), getUserID(), main.getPackageName());
	}

	private static String pointsUrl(String providerId, String userId, String appPackage) {
		return "http://" + FunNetworks.getHost(AdManager.getAdManagerCallback().getActivity())
				+ "/rest/talkingFriends/v2/offers/" + providerId + "/points?uid=" + userId + "&appId=" + appPackage;
	}

	/** The points the backend holds for the user in the app; 0 when it can't be asked. */
	int getO7Points(String providerId, String userId, String appPackage) {
		try {
			SharedPreferences prefs = getRewardPreferences();
			int pending = prefs.getInt("pendingSpend." + appPackage, 0);
			if (pending > 0) {
				RESTClient.fetch(pointsUrl(providerId, userId, appPackage), "spend=" + pending);
				prefs.edit().remove("pendingSpend." + appPackage).commit();
			}
			return RESTClient.fetchJson(pointsUrl(providerId, userId, appPackage), null, false, FunNetworks.getUserAgent())
					.optInt("points");
		} catch (Exception e) {
			Log.w(TAG, "points not read", e);
			return 0;
		}
	}

	/** Tells the backend that the points were credited. */
	void spendO7Points(int points, String providerId, String userId, String appPackage) {
		try {
			RESTClient.fetch(pointsUrl(providerId, userId, appPackage), "spend=" + points);
		} catch (Exception e) {
			Log.w(TAG, "points not spent", e);
			SharedPreferences prefs = getRewardPreferences();
			prefs.edit().putInt("pendingSpend." + appPackage, prefs.getInt("pendingSpend." + appPackage, 0) + points).commit();
		}
	}

	protected void clearCache() {
		SharedPreferences prefs = getRewardPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith("cache")) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	protected String serialise(List<Offer> offers) {
		return new Gson().toJson(offers);
	}

	protected List<Offer> deserialise(String offers) {
		return new ArrayList<Offer>(Arrays.asList(new Gson().fromJson(offers, Offer[].class)));
	}

	public boolean usePointsDivisor() {
		return true;
	}

	protected boolean isInTestMode() {
		return AdManager.getAdManagerCallback().getAdManager().runAdsInTestMode();
	}

	protected String getUserID() {
		return FunNetworks.getUdid();
	}

	public String getProviderID() {
		return providerID;
	}

	public int getMinPoints() {
		return minPoints;
	}

	public void setMinPoints(int minPoints) {
		this.minPoints = minPoints;
	}

	void setExchangeRateDenominator(int exchangeRateDenominator) {
		this.exchangeRateDenominator = exchangeRateDenominator;
	}

	protected boolean isPackageInstalled(String packageName) {
		try {
			main.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The provider's click and poll times, and its offer cache. */
	SharedPreferences getRewardPreferences() {
		return main.getSharedPreferences("offers." + providerID, 0);
	}

	void finish() {
	}

	void onResume() {
	}

	boolean canPreload() {
		return canPreload;
	}

	/** Opens the provider's own offer screen; false when it has none. */
	public boolean startUI() {
		return false;
	}

	boolean hasOwnUI() {
		return hasOwnUI;
	}

	public interface OfferListener {
		void startOffersLoading();

		void offersLoaded(List<OfferProvider.Offer> offers);
	}

	public static class Offer implements NonObfuscatable {
		public String title;
		public String requiredAction;
		public String link;
		public String thumb;
		public int points;
		private transient Bitmap thumbBitmap;

		public Offer setTitle(String title) {
			this.title = title;
			return this;
		}

		public Offer setRequiredAction(String requiredAction) {
			this.requiredAction = requiredAction;
			return this;
		}

		public Offer setLink(String link) {
			this.link = link;
			return this;
		}

		public Offer setThumb(String url) {
			this.thumb = url;
			return this;
		}

		public Offer setPoints(int points) {
			this.points = points;
			return this;
		}

		/** With cachedOnly, the thumbnail if it is loaded, else null; otherwise {@link #getThumb()}. */
		public Bitmap getThumb(boolean cachedOnly) {
			return cachedOnly ? thumbBitmap : getThumb();
		}

		/** Loads the thumbnail (blocking) unless it is loaded; null when it can't be. */
		public synchronized Bitmap getThumb() {
			if (thumbBitmap == null && thumb != null) {
				try {
					InputStream in = new URL(thumb).openStream();
					try {
						thumbBitmap = UnscaledBitmapLoader.decodeStream(in, null);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Log.w(TAG, "thumbnail not loaded: " + thumb, e);
				}
			}
			return thumbBitmap;
		}
	}
}

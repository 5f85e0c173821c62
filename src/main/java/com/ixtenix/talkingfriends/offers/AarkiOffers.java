/*
 * Fetches offers from an HTTP offers endpoint and turns each readable JSON entry into an Offer,
 * then opens the chosen offer's link in a browser. getOffers builds a query from the device's
 * advertising ID (or the user ID when none), a fixed currency flag and a placement, then parses
 * the JSON array with Gson. In test mode, the test placement is used, the points divisor is
 * switched off, and reward checks and spending go to getO7Points/spendO7Points with the test app
 * package instead of the superclass.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Intent;
import android.net.Uri;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.repackaged.com.google.gson.Gson;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AarkiOffers extends OfferProvider {

	private static final String TAG = AarkiOffers.class.getName();

	public AarkiOffers() {
		providerID = "aarki";
		canPreload = true;
	}

	@Override
	public void setMinPoints(int v) {
		// The argument is ignored, so any offer worth at least one point passes the minimum.
		minPoints = 1;
	}

	/**
	 * Gson fills these fields by name from each element of the response array; only name, url,
	 * image_url, ad_copy and reward are read.
	 */
	private static class JSONResponse implements NonObfuscatable {
		String name;
		String url;
		String image_url;
		float gross_payout;
		float payout;
		String reward;
		String ad_copy;
		boolean purchase;
		boolean install;
	}

	@Override
	protected void getOffers(String userID, List<Offer> offers) {
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			try {

				O7AdInfo adInfo = AdManager.getAdInfo(main);
				// Returning here still runs the finally below, so the HTTP client is shut down.
				if (!adInfo.canUse) {
					return;
				}

				// http://a.archyads.net/offers?currency_in_reward=n&phone_id=xxxxxxxxxxxxxxxxxxxxxxxx&src=xxxx
				Map<String, String> params = new TreeMap<String, String>();

				// With an advertising ID, the limit-ad-tracking flag is sent as "y"/"n"; otherwise
				// the user ID is sent as phone_id and no tracking flag goes out.
				if (adInfo.ID != null) {
					params.put("advertising_id", adInfo.ID);
					params.put("tracking_limited", adInfo.isLAT ? "y" : "n");
				} else {
					params.put("phone_id", getUserID());
				}

				// currency_in_reward: set to "n"
				params.put("currency_in_reward", "n");

				String p;

				if (isInTestMode()) {
					p = AdParams.Aarki.testPlacement;
				} else {
					p = AdParams.Aarki.placement;
				}
				params.put("src", p);

				// The TreeMap orders keys alphabetically, so the query reads advertising_id or
				// phone_id, then currency_in_reward, src and tracking_limited when present.
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> entry : params.entrySet()) {
					sb.append(entry.getKey()).append("=")
							.append(entry.getValue()).append("&");
				}
				// Drops the trailing '&'; the map is never empty because currency_in_reward and
				// src are always set.
				sb.setLength(sb.length() - 1);

				String req = "http://a.archyads.net/offers?" + sb;

				HttpResponse r = client.execute(new HttpGet(req));
				StatusLine s = r.getStatusLine();
				if (s.getStatusCode() == 200) {
					HttpEntity resEntity = r.getEntity();

					if (resEntity == null)
						return;

					try {
						String body = EntityUtils.toString(resEntity, "UTF-8");

						JSONResponse[] res = null;
						try {
							// Any parse failure leaves res null, so the method adds nothing.
							res = new Gson().fromJson(body, JSONResponse[].class);
						} catch (Exception e) {
							// unparsable response, no offers
						}

						if (res != null) {
							for (JSONResponse jres : res) {
								try {
                                    // A missing or non-integer reward throws NumberFormatException
                                    // and the offer is skipped.
                                    int points = parseReward(jres.reward);

									// Integer division keeps an offer only if its points reach the
									// divisor: with a divisor of 10, 5 points gives 0 and is
									// dropped, 25 gives 2 and is kept. A zero divisor throws and
									// is caught below, skipping that offer.
									if(isInTestMode() || points / Offers.getOffersCallback().offersPointsDivisor() > 0) {
										offers.add(new Offer()
                                                .setTitle(jres.name)
                                                .setLink(jres.url)
                                                .setThumb(jres.image_url)
                                                .setRequiredAction(jres.ad_copy)
                                                .setPoints(points));
									}
								} catch (Exception e) {
									// skip offers that cannot be read
								}
							}
						}
					} finally {
						// Consumes the rest of the body so the connection can be released, even if
						// reading or parsing failed.
						resEntity.consumeContent();
					}

				}
			} finally {
				client.getConnectionManager().shutdown();
			}
		} catch (IOException e) {
			// request failed, no offers
		}
	}

	private int parseReward(String reward) {
		return Integer.parseInt(reward);
	}

	@Override
	public void startOffer(Offer offer) {
		super.startOffer(offer);
		Uri uri = Uri.parse(offer.link);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		main.startActivity(i);
	}

	@Override
	public boolean usePointsDivisor() {
		return isInTestMode() ? false : super.usePointsDivisor(); 
	}

	@Override
	void checkRewards() {
		if (!isInTestMode()) {
			super.checkRewards();
		} else {
			// In test mode, points are read from the test app package and reported straight to the
			// ad manager callback.
			int pointsEarned = getO7Points(getProviderID(), getUserID(), AdParams.Aarki.testAppPackage);
	        AdManager.getAdManagerCallback().gotPoints(this, pointsEarned);
		}
	}

	@Override
	public void spendPoints(int points) {
		if(!isInTestMode()) {
			super.spendPoints(points);
		} else {
			// Clears the cache before spending, so later reads do not reuse stale point totals.
			clearCache();
			spendO7Points(points, getProviderID(), getUserID(), AdParams.Aarki.testAppPackage);
		}
	}
}

/*
 * Offer provider backed by the SponsorPay SDK and its offers feed. getOffers builds a sorted
 * parameter map, signs it with a SHA-1 hash over the parameters plus the API key, fetches the JSON
 * feed, and turns qualifying entries into Offer objects. checkRewards starts the SDK once on the
 * UI thread and requests the coin delta. ResponseListener passes that delta on as points only if
 * startOffer has recorded an offer start in the "offers" preferences. Test mode swaps in the test
 * app ID, API key and secret.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.repackaged.com.google.gson.Gson;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccesfulResponse;
import com.sponsorpay.utils.SponsorPayLogger;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SponsorPayOffers extends OfferProvider {

    private final static String TAG = SponsorPayOffers.class.getName();

    public SponsorPayOffers() {

        providerID = "sponsorpay";
        // Lets Offers.preloadOffers fetch this provider's offers ahead of display.
        canPreload = true;
    }

    @Override
    protected void getOffers(String slot, List<Offer> offers) {

        // Without an app ID, nothing is requested and the given list is left unchanged.
        if (AdParams.SponsorPay.appID != null) {
            // TreeMap keeps keys sorted, so the hash input and the query string both list
            // parameters in the same alphabetical order.
            Map<String, String> params = new TreeMap<String, String>();

            params.put("appid", isInTestMode() ? AdParams.SponsorPay.testAppID : AdParams.SponsorPay.appID);
            params.put("locale", Locale.getDefault().getLanguage());
            // Unix time in seconds, not milliseconds.
            params.put("timestamp", System.currentTimeMillis() / 1000 + "");

            /* OS VERSION */
            params.put("os_version", Build.VERSION.RELEASE);

            O7AdInfo adInfo = AdManager.getAdInfo(main);

            // When the ad info cannot be used, no request is made and no offers are added.
            if (adInfo.canUse) {
                // With an advertising ID, that ID is the uid and both hardware IDs are sent empty.
                // Otherwise the app's user ID, the Android ID and the telephony device ID are
                // sent.
                if (adInfo.ID != null) {
                    params.put("uid", adInfo.ID);
                    params.put("google_ad_id", adInfo.ID);
                    params.put("google_ad_id_limited_tracking_enabled", adInfo.isLAT + "");
                    params.put("android_id", "");
                    params.put("device_id", "");
                } else {
                    params.put("uid", getUserID());

                    /* ANDROID ID */
                    params.put("android_id", Util.getAndroidId(main));

                    /* DEVICE ID */
                    TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);

                    String deviceId = tm.getDeviceId();

                    // Null, empty, all-zero and "0" device IDs are all sent as an empty device_id.
                    if (deviceId == null || deviceId.equals("") || deviceId.equals("000000000000000") || deviceId.equals("0")) {
                        deviceId = "";
                    }
                    params.put("device_id", deviceId);
                }

                /* HASHKEY */
                // Used to verify the integrity of the request parameters
                try {

                    // Builds key=value& for each sorted entry, then appends the API key. For
                    // example, {a=1, b=2} with key K gives "a=1&b=2&K". hashkey is not yet in the
                    // map, so it is left out of its own input.
                    StringBuilder hashKey = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        hashKey.append(entry.getKey()).append("=").
                                append(entry.getValue()).append("&");
                    }
                    hashKey.append(isInTestMode() ? AdParams.SponsorPay.testApiKey : AdParams.SponsorPay.apiKey);

                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    md.update(hashKey.toString().getBytes());
                    // Added after hashing, so it sorts into the query string among the other
                    // parameters.
                    params.put("hashkey", Util.toHexString(md.digest()));

                    StringBuilder url = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        url.append(entry.getKey()).append("=").
                                append(entry.getValue()).append("&");
                    }
                    // Drops the trailing '&' left by the loop.
                    url.setLength(url.length() - 1);

                    String req = "https://api.sponsorpay.com/feed/v1/offers.json?" + url;
                    Log.d(TAG, "req = " + req);
                    // A new client for each request, shut down in the finally below even when
                    // execute throws.
                    HttpClient httpclient = new DefaultHttpClient();
                    try {
                        HttpGet httpget = new HttpGet(req);

                        HttpResponse response = httpclient.execute(httpget);

                        StatusLine statusLine = response.getStatusLine();

                        Log.d(TAG, "statusLine = " + statusLine);

                        // Any status other than 200 adds no offers; only the status line is
                        // logged.
                        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                            HttpEntity entity = response.getEntity();

                            if (entity != null) {
                                try {
                                    String jsonResponse = EntityUtils.toString(entity);
                                    try {
                                        JSONResponse offerResponse = new Gson().fromJson(jsonResponse, JSONResponse.class);
                                        // A parse error is caught and logged. Offers added before
                                        // the error stay in the list.
                                        if (offerResponse != null && offerResponse.offers != null) {
                                            for (JSONResponse.Offer offer : offerResponse.offers) {
                                                // Offers paying less than minPoints are dropped, as
                                                // are links that Uri.parse rejects.
                                                if (offer.payout >= minPoints) {
                                                    try {
                                                        Uri.parse(offer.link);
                                                    } catch (Throwable e) {
                                                        continue;
                                                    }
                                                    int points = offer.payout;
                                                    // Outside test mode, an offer must be worth at least
                                                    // one unit after division. For example, with a
                                                    // divisor of 10, a payout of 9 gives 0 and is
                                                    // skipped, while 10 is kept.
                                                    if (isInTestMode() || (points / Offers.getOffersCallback().offersPointsDivisor()) > 0) {
                                                        offers.add(new Offer()
                                                                .setTitle(offer.title)
                                                                .setRequiredAction(offer.required_actions)
                                                                .setLink(offer.link)
                                                                .setThumb(offer.thumbnail.lowres)
                                                                .setPoints(points));
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "" + e);
                                    }

                                } finally {
                                    // Releases the response body whether parsing succeeded or
                                    // failed.
                                    entity.consumeContent();
                                }
                            }
                        }

                    } finally {
                        httpclient.getConnectionManager().shutdown();
                    }
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, "" + e);
                } catch (IOException e) {
                    Log.e(TAG, "" + e);
                }
            }
        }
    }

    @Override
    public void spendPoints(int spentPoints) {
        // Only calls clearCache, so the next load fetches a fresh list.
        clearCache();
    }

    /**
     * Read and written only inside the UI-thread runnable in checkRewards.
     */
    private boolean isStarted;

    @Override
    void checkRewards() {
        final O7AdInfo adInfo = AdManager.getAdInfo(main);
        if(adInfo.canUse) {
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(AdParams.SponsorPay.appID != null) {
                        if(!isStarted) {
                            SponsorPayLogger.enableLogging(AdManager.getAdManagerCallback().isInDebugMode());
                            SponsorPay.start(isInTestMode() ? AdParams.SponsorPay.testAppID : AdParams.SponsorPay.appID,
                                    (adInfo.ID == null) ? getUserID() : adInfo.ID,
                                    isInTestMode() ? AdParams.SponsorPay.testSecret : AdParams.SponsorPay.secret, main);

                            // The SDK's own success notification is turned off; points reach the
                            // app only through gotPoints in ResponseListener.
                            SponsorPayPublisher.displayNotificationForSuccessfullCoinRequest(false);
                            isStarted = true;
                        }
                        SponsorPayPublisher.requestNewCoins(main.getApplicationContext(), new ResponseListener());
                    }
                }
            });
        }
    }

    private class ResponseListener implements SPCurrencyServerListener {

        @Override
        public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccesfulResponse response) {
            // Deltas are ignored until startOffer has stored a start time. On a fresh install, any
            // delta is dropped. The delta is cast to int before it is reported.
            if(haveStartedAnOfferBefore()) {
                AdManager.getAdManagerCallback().gotPoints(SponsorPayOffers.this, (int) response.getDeltaOfCoins());
            }
        }

        /**
         * Server errors are ignored; the next checkRewards call simply asks again.
         */
        @Override
        public void onSPCurrencyServerError(
                SPCurrencyServerErrorResponse response) {

        }
    }

    /**
     * Any failure while storing is swallowed, and startOffer still opens the link.
     */
    private void updateStartOfferTime() {
        try {
            SharedPreferences settings = main.getSharedPreferences("offers", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("sponsorpay.lastStartOffer", System.currentTimeMillis());
            editor.commit();
        } catch (Throwable t) {
        }
    }

    /**
     * True only for a non-zero stored start time. Any exception gives false, so points are then
     * withheld.
     */
    private boolean haveStartedAnOfferBefore() {
        try {
            SharedPreferences settings = main.getSharedPreferences("offers", 0);
            long startOffer = settings.getLong("sponsorpay.lastStartOffer", 0);
            if(startOffer != 0) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    @Override
    public void startOffer(Offer offer) {
        super.startOffer(offer);
        updateStartOfferTime();
        Uri uri = Uri.parse(offer.link);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        main.startActivity(browserIntent);
    }

    @Override
    public boolean usePointsDivisor() {
        if(isInTestMode()) {
            return false;
        } else {
            return super.usePointsDivisor();
        }
    }

    /**
     * Mirrors the feed's JSON for Gson. getOffers reads only the offers array, and from each offer
     * only title, link, required_actions, payout and thumbnail.lowres.
     */
    private static class JSONResponse {

        String code;
        String message;
        int pages;
        int count;

        Information information;

        Offer offers[];

        private static class Information {

            int appid;
            String virtual_currency;
            String country;
            String language;
            String support_url;
            String app_name;
        }

        private static class Offer {

            String title;
            String teaser;
            String link;
            String required_actions;
            int payout;

            OfferType offer_types[];

            private static class OfferType {

                int offer_type_id;
                String readable;
            }

            Thumbnail thumbnail;

            private static class Thumbnail {

                String lowres;
                String hires;
            }

            TimeToPayout time_to_payout;

            private static class TimeToPayout {

                int amount;
                String readable;
            }
        }
    }
}

/*
 * Loads offers from an XML endpoint and opens their links in a viewer. The constructor first
 * captures the device's WebView user agent on the UI thread and, when it runs on another thread,
 * blocks until that value is set. getOffers builds an unsigned query from sorted parameters,
 * including the user agent and an OS code from getTokenAdsOsVersion. parse010 then walks the XML
 * with a tag stack, building one Offer for each offer element. In test mode, points are read and
 * spent under test IDs.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TokenAdsOffers extends OfferProvider {

    private static final String TAG = "TokenAdsOffers";

    private String userAgent;

    public TokenAdsOffers() {
        providerID = "tokenads";
        canPreload = true;

        // The Runnable synchronizes on the same monitor, so it cannot set userAgent and notify
        // until wait() releases the lock, and the wakeup cannot be lost. On the UI thread,
        // runOnUiThread runs the Runnable at once under the reentrant lock, and wait() is skipped
        // because it would never return.
        synchronized (this) {
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (TokenAdsOffers.this) {
                        userAgent = new WebView(main).getSettings().getUserAgentString();
                        TokenAdsOffers.this.notify();
                    }
                }
            });

            try {
                if (!Util.isOnUiThread()) {
                    wait();
                }
            } catch (InterruptedException e) {
                // After an interrupt, construction goes on, and userAgent may still be null.
                // getOffers then leaves it out.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setMinPoints(int minPoints) {
        this.minPoints = 1;
    }

    @Override
    protected void getOffers(String placement, List<Offer> offers) {
        O7AdInfo adInfo = AdManager.getAdInfo(main);
        if (!adInfo.canUse) {
            return;
        }

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            // The sorted order puts "UA" first, because uppercase sorts before lowercase, followed
            // by app_id, client_id, focus_cat, os, userAgent and uuid.
            Map<String, String> params = new TreeMap<String, String>();

            if (adInfo.ID != null) {
                params.put("client_id", adInfo.ID);
                params.put("uuid", adInfo.ID);
            } else {
                params.put("client_id", getUserID());
                params.put("uuid", getUserID());
            }

            params.put("UA", "2");
            if (!TextUtils.isEmpty(userAgent)) {
                // Only the user agent is URL-encoded, so spaces become "+". The other values go
                // into the query as they are.
                params.put("userAgent", URLEncoder.encode(userAgent));
            }

            String appID;
            if (isInTestMode()) {
                appID = AdParams.TokenAds.testAppID;
            } else {
                appID = AdParams.TokenAds.appID;
            }
            params.put("app_id", appID);
            params.put("focus_cat", "4");
            // A result of -1 means the os parameter is omitted, which happens below SDK 11.
            int os = getTokenAdsOsVersion();
            if (os != -1) {
                params.put("os", os + "");
            }

            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                b.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
            // This drops the trailing "&". params always holds at least UA, so the builder is
            // never empty here.
            b.setLength(b.length() - 1);
            String req = "http://offers.tokenads.com/show?style=xml&client_xml&" + b;
            HttpGet request = new HttpGet(req);
            // Only IOException is caught below. The client is shut down in finally either way.
            HttpResponse response = client.execute(request);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    try {
                        String s = EntityUtils.toString(entity, "UTF-8");
                        if (s != null) {
                            parse010(s, offers);
                        }
                    } finally {
                        entity.consumeContent();
                    }
                }
            }
        } catch (IOException e) {
            // request failed, no offers
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    private void parse010(String s, List<Offer> offers) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName gives the local name, so prefixed tags still match
            // "offer", "url" and the rest.
            factory.setNamespaceAware(true);
            XmlPullParser pullParser = factory.newPullParser();

            pullParser.setInput(new StringReader(s));

            int eventType = pullParser.getEventType();

            // Names of the open elements, innermost last. TEXT is routed by the innermost one.
            LinkedList<String> currentTag = new LinkedList<String>();
            Offer offer = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    // nothing to read yet
                } else if (eventType == XmlPullParser.START_TAG) {
                    currentTag.addLast(pullParser.getName());

                    if ("offer".equals(pullParser.getName())) {
                        offer = new Offer();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // A finished offer is added only at its closing tag. A parse error partway
                    // through an offer drops that offer, but keeps those already added.
                    if ("offer".equals(pullParser.getName())) {
                        if (offer != null) {
                            offers.add(offer);
                        }
                        offer = null;
                    }
                    currentTag.removeLast();
                } else if (eventType == XmlPullParser.TEXT) {
                    // offer is non-null only inside an offer element, so currentTag is never empty
                    // when getLast is called.
                    if (offer != null) {
                        if ("url".equals(currentTag.getLast())) {
                            offer.setLink(pullParser.getText());
                        } else if ("sub2".equals(currentTag.getLast())) {
                            offer.setRequiredAction(pullParser.getText());
                        } else if ("bin".equals(currentTag.getLast())) {
                            offer.setThumb(pullParser.getText());
                        } else if ("title".equals(currentTag.getLast())) {
                            offer.setTitle(pullParser.getText());
                        } else if ("tokens".equals(currentTag.getLast())) {
                            // A non-numeric tokens value throws here and ends the parse, and the
                            // offers already read are kept.
                            offer.setPoints(Integer.parseInt(pullParser.getText()));
                        }

                    }
                }

                eventType = pullParser.next();
            }
        } catch (Exception e) {
            // unparsable reply, keep what was read
        }
    }

    @Override
    public boolean usePointsDivisor() {
        return false;
    }

    @Override
    public void startOffer(Offer offer) {
        super.startOffer(offer);

        // The link is the text of the offer's url element.
        Uri link = Uri.parse(offer.link);
        Intent i = new Intent(Intent.ACTION_VIEW, link);
        main.startActivity(i);
    }

    @Override
    protected int getPoints() {
        if (!isInTestMode()) {
            return super.getPoints();
        } else {
            // Test mode reads the balance under the test package, and live mode goes through the
            // superclass.
            return getO7Points(getProviderID(), getUserID(), AdParams.TokenAds.testAppPackage);
        }
    }

    @Override
    public void spendPoints(int points) {
        if (!isInTestMode()) {
            super.spendPoints(points);
        }
        clearCache();
        if (isInTestMode()) {
            spendO7Points(points, getProviderID(), getUserID(), AdParams.TokenAds.testAppPackage);
        }
    }

    /**
     * SDK levels map to codes: below 11 gives -1, 11 to 13 gives 2, 14 to 20 gives 3, 21 and 22
     * give 8, and 23 and above give 10. For example, SDK 19 sends os=3.
     */
    private int getTokenAdsOsVersion() {
        int v = -1;
        if (Build.VERSION.SDK_INT < 11) { // pre-honeycomb
            v = -1;
        } else if (Build.VERSION.SDK_INT < 14) { // pre-ICS
            v = 2;
        } else if (Build.VERSION.SDK_INT < 21) { // pre-LP
            v = 3;
        } else if (Build.VERSION.SDK_INT < 23) { // pre-marshmallow
            v = 8;
        } else {
            v = 10;
        }

        return v;
    }

}

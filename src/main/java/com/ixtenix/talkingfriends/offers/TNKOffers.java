/*
 * Fetches app-install offers from a signed request to the game's own host and turns each suitable
 * reply entry into a TNKOffer, skipping apps that are already installed. getOffers builds the
 * request, filters the JSON reply and fills the caller's list. startOffer opens an offer's click
 * link on a background thread. The shared static mapper parses the live reply and also round-trips
 * the offer list through serialise and deserialise, so cached offers come back as TNKOffer
 * instances. In test mode, points are read and spent under a test package name instead of through
 * the superclass.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Intent;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class TNKOffers extends OfferProvider {
    
    private static final String TAG = TNKOffers.class.getName();
    
    /**
     * The one mapper is used for three things: parsing the live reply, writing the cache and
     * reading it back.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    
    static {
        // Ignoring unknown properties lets the reply carry fields that O7Payload does not declare.
        // Accepting a single value as an array turns a lone object under "list" into a one-element
        // list. With setter detection off, binding goes through fields rather than setX methods.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationConfig.Feature.AUTO_DETECT_SETTERS, false);
    }
    
    private String puid;
    private String urlPrefix;
    
    public TNKOffers() {
        providerID = "tnkfactory";
        canPreload = true;
    }
    
    /**
     * Adds nothing to offers when the ad info cannot be used, the request fails or the reply
     * cannot be parsed, because each stage's exceptions are caught and dropped.
     */
    @Override
    protected void getOffers(String placement, List<Offer> offers) {
        O7AdInfo adInfo = AdManager.getAdInfo(main);
        if (!adInfo.canUse) {
            return;
        }
        
        try {
            DefaultHttpClient client = new DefaultHttpClient();
            
            try {
                FunNetworks.getHost(main);
                Uri.Builder urlBuilder = new Uri.Builder();
                urlBuilder.scheme("http");
                urlBuilder.authority(FunNetworks.getHost(main));
                urlBuilder.path("rest/talkingFriends/v2/offers/tnkfactory/offers");
                
                // The TreeMap keeps keys sorted so that the signed string and the URL list
                // parameters in the same order, for example adid, appId, lc, or appId, lc, uid
                // when there is no ad ID.
                Map<String, String> params = new TreeMap<String, String>();

                String appID;
                if (adInfo.ID != null) {
                    params.put("adid", adInfo.ID);
                } else {
                    params.put("uid", getUserID());
                }
                
                if (isInTestMode()) {
                    appID = AdParams.TNKFactory.testAppPackage;
                } else {
                    appID = main.getPackageName();
                }
                params.put("appId", appID);
                params.put("lc", Locale.getDefault().getLanguage() + "");
                
                // b collects "key=value&" pairs from the raw values and keeps the trailing "&"
                // before the secret, for example "adid=X&appId=Y&lc=en&" plus the secret. The URL
                // itself gets the encoded form of the same values.
                StringBuilder b = new StringBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    b.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
                    urlBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                
                // the signature is the SHA1 of the sorted query string plus the secret
                b.append("YOUR_SIGNING_SECRET");
                try {
                    MessageDigest m = MessageDigest.getInstance("SHA1");
                    // getBytes() uses the platform default charset, so a value outside ASCII
                    // hashes according to that charset.
                    m.update(b.toString().getBytes());
                    byte[] digest = m.digest();
                    // The digest is appended as hex under "s", after the signed parameters, so it
                    // is not part of its own input.
                    urlBuilder.appendQueryParameter("s", Util.toHexString(digest));
                } catch (NoSuchAlgorithmException e) {
                    // request goes out without a signature
                }
                
                HttpGet request = new HttpGet(urlBuilder.build().toString());
                
                try {
                    HttpResponse response = client.execute(request);
                    StatusLine statusLine = response.getStatusLine();
                    if (statusLine.getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            try {
                                String s = EntityUtils.toString(entity, "UTF-8");
                                
                                try {
                                    O7Payload reply = mapper.readValue(s, O7Payload.class);
                                    
                                    if (reply.list != null) {
                                        for (O7Payload.TNKPayload payload : reply.list) {
                                            // Android offers only, rated 12 or below
                                            if (!"A".equals(payload.os_type) || payload.app_pkg == null || payload.app_rate > 12) {
                                                continue;
                                            }
                                            
                                            // Installed check
                                            boolean isInstalled = isPackageInstalled(payload.app_pkg);
                                            if (isInstalled) {
                                                continue;
                                            }
                                            
                                            if (payload.pnt_amt <= 0) {
                                                continue;
                                            }
                                            
                                            // The thumbnail link is built from app_id. corp_desc
                                            // becomes the title and actn_desc the required action.
                                            offers.add(new TNKOffer().setAppID(payload.app_id).setPackageName(payload.app_pkg).
                                                    setTitle(payload.corp_desc).setRequiredAction(payload.actn_desc).
                                                    setThumb("http://api2.tnkfactory.com/tnk/ad.icon.main?app_id=" + payload.app_id).setPoints(payload.pnt_amt));
                                        }
                                    }
                                } catch (Exception e) {
                                    // unparsable reply, no offers
                                }
                                
                            } finally {
                                // Consuming the entity releases the connection even when parsing
                                // throws.
                                entity.consumeContent();
                            }
                        }
                    }
                } catch (IOException e) {
                    // request failed, no offers
                }
            } finally {
                // The connection manager is shut down on every path once the client exists, since
                // a new client is made for each fetch.
                client.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            // no offers
        }
    }

    @Override
    public void startOffer(final Offer offer) {
        // The click is opened on a new thread rather than the caller's. The cast in run assumes
        // the offer came from this provider, either from getOffers or from deserialise.
        new Thread() {
            @Override
            public void run() {
                startOffer010((TNKOffer) offer);
            }
        }.start();
    }
    
    @SuppressWarnings("serial")
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.DEFAULT, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class TNKOffer extends Offer implements NonObfuscatable {
        public String appid;
        public String packageName;
        
        /**
         * It returns TNKOffer so it can lead the builder chain in getOffers, ahead of the
         * inherited setters.
         */
        private TNKOffer setAppID(String appid) {
            this.appid = appid;
            
            return this;
        }
        
        private TNKOffer setPackageName(String packageName) {
            this.packageName = packageName;

            return this;
        }
    }
    
    /**
     * The ad info is checked again here, because the offer may come from the cache long after it
     * was fetched.
     */
    private void startOffer010(TNKOffer offer) {
        O7AdInfo adInfo = AdManager.getAdInfo(main);
        if (!adInfo.canUse) {
            return;
        }
        
        super.startOffer(offer);
        
        try {
            Uri.Builder urlBuilder = new Uri.Builder();
            urlBuilder.scheme("http");
            urlBuilder.authority("api2.tnkfactory.com");
            urlBuilder.path("tnk/ad.click.main");

            if (isInTestMode()) {
                urlBuilder.appendQueryParameter("pid", AdParams.TNKFactory.testPid);
            } else {
                urlBuilder.appendQueryParameter("pid", AdParams.TNKFactory.pid);
            }
            
            // The same identifier goes in twice, once under its own key (adid or uid) and once as
            // md_user_nm.
            if (adInfo.ID != null) {
                urlBuilder.appendQueryParameter("adid", adInfo.ID);
                urlBuilder.appendQueryParameter("md_user_nm", adInfo.ID);
            } else {
                urlBuilder.appendQueryParameter("uid", getUserID());
                urlBuilder.appendQueryParameter("md_user_nm", getUserID());
            }
            
            urlBuilder.appendQueryParameter("app_id", offer.appid);
            
            // ext_data carries the test package in test mode, and otherwise this app's package.
            // This matches the appId that getOffers sent.
            if (isInTestMode()) {
                urlBuilder.appendQueryParameter("ext_data", AdParams.TNKFactory.testAppPackage);
            } else {
                urlBuilder.appendQueryParameter("ext_data", main.getPackageName());
            }
            
            Intent i = new Intent(Intent.ACTION_VIEW, urlBuilder.build());
            // Any failure to build the link or start the activity is swallowed, after
            // super.startOffer has already run.
            main.startActivity(i);
        } catch (Exception e) {
            // offer could not be opened
        }
    }
    
    @SuppressWarnings("serial")
    private static class O7Payload implements NonObfuscatable {
        
        public List<TNKPayload> list;
        
        @SuppressWarnings("serial")
        public static class TNKPayload implements NonObfuscatable {
            public String app_id;
            public String app_nm;
            public String os_type;
            public String app_pkg;
            /**
             * app_rate and pnt_amt bind as ints, and the filter in getOffers compares them
             * numerically.
             */
            public int app_rate;
            public String actn_id;
            public String actn_desc;
            public String bid_amt;
            public String corp_desc;
            public int pnt_amt;
            public String pnt_unit;
            public String free_yn;
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected List<Offer> deserialise(String s) {
        // Returns null when the cached string cannot be read. Elements are built as TNKOffer, so
        // the cast in startOffer also holds for cached offers.
        List<Offer> tnkOffers = null;
        
        try {
            tnkOffers = (List) mapper.readValue(s, new TypeReference<List<TNKOffer>>(){});
        } catch (IOException e) {
            // cache is unreadable
        }
        
        return tnkOffers; 
    }
    
    @Override
    protected String serialise(List<Offer> offers) {
        // Returns null when the offers cannot be written, so nothing is cached.
        String string = null;
        
        try {
            string = mapper.writeValueAsString(offers);
        } catch (IOException e) {
            // offers are not cached
        }
        
        return string;
    }
    
    @Override
    public boolean usePointsDivisor() {
        return false;
    }
    
    @Override
    protected int getPoints() {
        if (!isInTestMode()) {
            return super.getPoints();
        } else {
            // In test mode the balance is looked up by provider ID, user ID and the test package.
            return getO7Points(getProviderID(), getUserID(), AdParams.TNKFactory.testAppPackage);
        }
    }

    @Override
    public void spendPoints(int points) {
        // The superclass spend runs only outside test mode. The cache is cleared in both modes
        // before any test-mode spend.
        if (!isInTestMode()) {
            super.spendPoints(points);
        }
        clearCache();
        if (isInTestMode()) {
            spendO7Points(points, getProviderID(), getUserID(), AdParams.TNKFactory.testAppPackage);
        }
    }
    
}

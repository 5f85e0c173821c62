/*
 * Opens the provider's own offer wall in a browser instead of listing offers in the app, which is
 * why getOffers adds nothing and hasOwnUI is set. startUI sends three query values: an identifier,
 * which is URL-safe Base64 of a JSON object holding the advertising ID (or the user ID when there
 * is none) and the package name; the media ID; and a SHA-256 digest. The digest is taken over
 * identifier;mediaID;siteKey. Points are never scaled by the divisor for this provider.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class AdwaysOffers extends OfferProvider {
	private static final String TAG = AdwaysOffers.class.getName();

    /**
     * Shared mapper, configured once in the static block before any instance can use it.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationConfig.Feature.AUTO_DETECT_SETTERS, false);
    }

	public AdwaysOffers() {
		providerID = "adways";
		canPreload = true;
        hasOwnUI = true;
	}

	@Override
	public void setMinPoints(int v) {
		// The argument is ignored and the minimum is fixed at one point.
		minPoints = 1;
	}

    /**
     * Serialized as JSON. Only one of udid and aaid is set, and the other stays null.
     */
    private static class MediaCustom implements NonObfuscatable {
        public String udid;
        public String aaid;
        public String appid;
    }

    @Override
    protected void getOffers(String userID, List<Offer> offers) {

    }

    private String mediaCustom(O7AdInfo adInfo) {
        MediaCustom mediaCustom = new MediaCustom();
        if (adInfo.ID != null) {
            mediaCustom.aaid = adInfo.ID;
        } else {
            mediaCustom.udid = getUserID();
        }
        mediaCustom.appid = main.getPackageName();

        try {
            // URL-safe, unpadded and unwrapped Base64 lets the value go into the query string
            // without further escaping.
            return Base64.encodeToString(mapper.writeValueAsString(mediaCustom).getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String digest(O7AdInfo adInfo) {
        StringBuilder sb = new StringBuilder();
        // The hashed string is the same identifier sent in the query, followed by the media ID and
        // site key, with ';' between them. The site key is used only inside the hash and is not
        // sent itself.
        sb.append(mediaCustom(adInfo)).append(";").append(AdParams.Adways.mediaID).append(";").append(AdParams.Adways.siteKey);

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(sb.toString().getBytes());
            // Util.toHexString turns the 32-byte hash into hex text.
            return Util.toHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean startUI() {
        O7AdInfo adInfo = AdManager.getAdInfo(main);
        // Returning false tells the caller no UI was shown.
        if (!adInfo.canUse) {
            return false;
        }

        // Sorted keys give the order digest, identifier, media_id; the three entries are always
        // present, so trimming the last '&' is safe.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("identifier", mediaCustom(adInfo));
        params.put("media_id", AdParams.Adways.mediaID);
        params.put("digest", digest(adInfo));

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        sb.setLength(sb.length() - 1);

        Uri uri = Uri.parse("http://appdriver.jp/3.1." + AdParams.Adways.siteID + "i?" + sb);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        main.startActivity(i);
        return true;
    }

    @Override
	public boolean usePointsDivisor() {
		return false;
	}

    static boolean isSiteConfigured() {
        // Only a non-null site ID is checked; the media ID and site key are not.
        return AdParams.Adways.siteID != null;
    }
}

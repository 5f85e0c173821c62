/*
 * Supplies reward offers from a remote campaign service. getOffers fetches the campaign list as
 * JSON, keeps install campaigns only for apps not yet installed along with action and other
 * campaign types, and converts each reward quantity into app points with the exchange rate.
 * Starting an offer sends a participate request on a background thread, opens the returned
 * redirect link in a browser and, for install campaigns, stores the offer in a local pending list.
 * checkRewards later rescans that list, confirms each offer whose package is now installed and
 * drops the confirmed ones. The synchronized methods share the instance lock, so pending-list
 * reads and rewrites don't interleave.
 */
package com.ixtenix.talkingfriends.offers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class IGAOffers extends OfferProvider {

	private static final String TAG = IGAOffers.class.getName();

	/**
	 * Sent as the platform query parameter in both the campaign list and participate requests.
	 */
	private static final int PLATFORM_ID = 1; // Android = 1
	/**
	 * Serialised to JSON and Base64-encoded by mediaCustom; only one of udid and aaid is set, so
	 * the other stays null.
	 */
	private static class MediaCustom implements NonObfuscatable {
		public String appid;
		public String udid;
		public String aaid;
		public int amount;
	}

	/**
	 * Represents the JSON campaign list that we get from IGAWorks.
	 * 
	 */
	public static class GetCampaignList implements NonObfuscatable {
		public boolean IsTest;
		public int ResultCode;
		public boolean Result;
		public String ResultMsg;
		/**
		 * Null when the response has no campaign list; with ACCEPT_SINGLE_VALUE_AS_ARRAY a lone
		 * object also becomes a one-element list.
		 */
		public List<CampaignInfo> CampaignInfo;

		public static class CampaignInfo implements NonObfuscatable {
			public String CampaignKey;
			public String Title;
			public String MainBanner;
			public String ListIcon;
			public boolean Purchase;
			public int TotalAmount;
			public String Stamp;
			public int UnitPrice;
			public String RewardUnit;
			/** Expected to hold a String representation of an integer. */
			public String RewardQuantity;
			public String CampaignDescription;
			/** CampaignType 0 = CPI, 1 = CPA, 2 = CPR */
			public int CampaignType;
			public String ActionDescription;
			public String RedirectURL;
			public String PackageName;
			public int RemainDay;
			public String StartDate;
			public String ParticipateURL;
			
			public static class Promoting implements NonObfuscatable {
				public boolean isPromotingCampaign;
				public int Platform;
			}

			@Override
			public String toString() {
				final StringBuilder sb = new StringBuilder();
				sb.append( "{" ).append( "Description = " ).append( ActionDescription ).append( ", RewardQuantity = " ).append( RewardQuantity ).append( ", Package = " ).append( PackageName ).append( ", CampaignType = " ).append( CampaignType ).append( "}" );
				return sb.toString();
			}
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append( "CampaignInfo = " ).append( CampaignInfo );
			return sb.toString();
		}
	}

	/**
	 * Only fields drive the JSON mapping, so the chaining setters below are not treated as
	 * properties when serialise and deserialise cache offers.
	 */
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.DEFAULT, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
	public static class IGAOffer extends Offer implements NonObfuscatable {
		public String id;
		public String packageName;
		/**
		 * An offer read back without this field keeps the CPI default.
		 */
		public String campaignType = "CPI";

		/**
		 * Chaining setters used when building an offer in getOffers.
		 */
		private IGAOffer setID(String in) {
			id = in;
			return this;
		}

		private IGAOffer setPackageName(String in) {
			packageName = in;
			return this;
		}

		private IGAOffer setCampaignType(String in) {
			campaignType = in;
			return this;
		}
	}
	/**
	 * Response of the install confirmation; only Result is read.
	 */
	public static class ConfirmInstallation implements NonObfuscatable {
		public boolean IsTest;
		public int ResultCode;
		public boolean Result;
		public String ResultMsg;
	}

	/**
	 * Response of the participate request; only RedirectURL is read.
	 */
	public static class AdParticipate implements NonObfuscatable {
		public boolean IsTest;
		public int ResultCode;
		public boolean Result;
		public String ResultMsg;
		public String Identifier;
		public String RedirectURL;
	}

	/**
	 * Shape of the stored pending-offer file.
	 */
	private static class PendingOffers implements NonObfuscatable {
		public List<IGAOffer> offers = new ArrayList<IGAOffer>();
	}

	/**
	 * Shared by all instances and configured once in the static block below before any use.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	static {
		// Allow unknown properties in JSON documents
		mapper.configure( DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false );
		// Allow single values to deserialize into lists
		mapper.configure( DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true );
		// Disable autodetection of setters
		mapper.configure( DeserializationConfig.Feature.AUTO_DETECT_SETTERS, false );
	}

	private String urlPrefix;

	/**
	 * Computed once in the constructor from the user ID; sent with confirmations and with
	 * participate requests that lack an advertising ID.
	 */
	private String puid;

	/**
	 * Picks the staging or live service by test mode; the choice is fixed for the life of the
	 * object.
	 */
	public IGAOffers() {
		providerID = "igaworks";
		canPreload = true;
		puid = getPUID();
		urlPrefix = isInTestMode() ? "https://staging.igaworks.com/AdPOPcorn/2/service/ThirdParty/ThirdPartyService.svc"
				: "https://live.adbrix.igaworks.com/AdPOPcorn/2/service/ThirdParty/ThirdPartyService.svc";
	}

	/**
	 * Adds nothing when the ad info says ads can't be used, or on a non-200 status, an empty body,
	 * or any request or parse error.
	 */
	@Override
	protected void getOffers(String placement, List<Offer> offers) {
		final O7AdInfo info = AdManager.getAdInfo( main );
		if ( !info.canUse ) {
			return;
		}

		try {
			final int exchangeRate = getExchangeRate();
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpResponse resp = null;
				HttpEntity ent = null;
				StatusLine status = null;

				final StringBuilder req = new StringBuilder();
				req.append( urlPrefix ).append( "/GetCampaignMetaData?" );
				req.append( "mediakey=" ).append( AdParams.IGAWorks.mediaKey );
				req.append( "&country=" ).append( AdParams.IGAWorks.country );
				req.append( "&language=" ).append( AdParams.IGAWorks.language );
				req.append( "&platform=" ).append( PLATFORM_ID );

				resp = httpclient.execute( new HttpGet( req.toString() ) );
				status = resp.getStatusLine();
				if ( status.getStatusCode() != HttpStatus.SC_OK ) {
					return;
				}

				ent = resp.getEntity();
				if ( ent == null ) {
					return;
				}

				try {
					final String s = EntityUtils.toString( ent );
					try {
						final GetCampaignList campaignList = mapper.readValue( s, GetCampaignList.class );
						if ( campaignList.CampaignInfo != null ) {
							for ( GetCampaignList.CampaignInfo campaignInfo : campaignList.CampaignInfo ) {
								String campaignType = null;
								// Install campaigns are kept only without an advertising ID, and
								// only when the package is named and not yet installed; any type
								// other than 0, 1 or 2 is skipped.
								if ( campaignInfo.CampaignType == 0 && info.ID == null ) {
									if ( campaignInfo.PackageName != null && !isPackageInstalled( campaignInfo.PackageName ) ) {
										campaignType = "CPI";
									} else {
										continue;
									}
								} else if ( 1 == campaignInfo.CampaignType ) {
									campaignType = "CPA";
								} else if ( 2 == campaignInfo.CampaignType ) {
									campaignType = "CPR";
								} else {
									continue;
								}
								try {
									// Example: quantity "5", rate 3, denominator 2 gives 5*3 = 15,
									// then 15/2 = 7 points; a non-numeric quantity skips the
									// campaign.
									int points = Integer.parseInt( campaignInfo.RewardQuantity );
									points *= exchangeRate;
									if ( exchangeRateDenominator != 0 ) {
										points /= exchangeRateDenominator;
									}
									// Offers worth less than one unit after the callback's divisor
									// are dropped, e.g. 7 points with divisor 10 gives 0.
									if ( points / Offers.getOffersCallback().offersPointsDivisor() > 0 ) {
										offers.add( new IGAOffer().setID( campaignInfo.CampaignKey ).setPackageName( campaignInfo.PackageName ).setCampaignType( campaignType ).setTitle( campaignInfo.Title ).setRequiredAction( campaignInfo.ActionDescription ).setLink( campaignInfo.ParticipateURL ).setThumb( campaignInfo.ListIcon ).setPoints( points ) );
									}
								} catch ( NumberFormatException nfe ) {
									// skip this one, not valid
								}
							}
						}
					} catch ( Exception e ) {
						// Unparsable response, no offers
					}
				} finally {
					// Releases the response body even when parsing throws.
					ent.consumeContent();
				}
			} finally {
				// A new client is made per request, so its connections are shut down each time.
				httpclient.getConnectionManager().shutdown();
			}
		} catch ( Exception e ) {
			// Request failed, no offers
		}
	}

	@Override
	public void checkRewards() {
		// Pending installs are confirmed before the base reward check runs, with their network
		// calls on the calling thread.
		scanPendingOffers();
		super.checkRewards();
	}

	@Override
	public void startOffer(final Offer offer) {
		// The offer must be an IGAOffer, or the cast in the worker thread throws and ends that
		// thread.
		super.startOffer(offer);
		// Run off the main thread
		new Thread() {
			@Override
			public void run() {
				startOffer010( (IGAOffer) offer );
			}
		}.start();
	}
	
	/**
	 * Skips the offer when one with the same package is already stored, otherwise appends it and
	 * rewrites the file. A read failure starts a fresh list that then replaces the file, and a
	 * write failure surfaces as a RuntimeException.
	 */
	private synchronized void addPendingOffer( final IGAOffer in ) {
		final Activity act = AdManager.getAdManagerCallback().getActivity();

		final String FILENAME = "igaoffers";
		PendingOffers po = null;
		try {
			po = Util.readData(act, FILENAME, PendingOffers.class);
		} catch (IOException ignored) {
			po = new PendingOffers();
		}
		for( final IGAOffer o : po.offers ) {
			if( o.packageName.equals( in.packageName ) ) {
				// Already contained it
				return;
			}
		}
		po.offers.add(in);
		try {
			Util.ObjToJSON(act, FILENAME, po);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Goes through the stored pending offers and, for each one whose package is
	 * installed, confirms the installation with IGAWorks. Confirmed offers are
	 * removed from the stored list.
	 * 
	 */
	private synchronized void scanPendingOffers() {
		final Activity act = AdManager.getAdManagerCallback().getActivity();
		final String FILENAME = "igaoffers";
		try {
			final PendingOffers o = Util.readData(act, FILENAME, PendingOffers.class);
			for ( Iterator<IGAOffer> it = o.offers.iterator(); it.hasNext(); ) {
				final IGAOffer pendingOffer = it.next();
				// Offers whose package is still missing, or whose confirmation fails, stay stored
				// for the next scan.
				if ( isPackageInstalled( pendingOffer.packageName ) ) {
					if ( confirmInstallation( pendingOffer ) ) {
						it.remove();
						// The file is rewritten after each removal, so a later I/O failure doesn't
						// undo removals already made; a read failure ends the scan with nothing
						// changed.
						Util.ObjToJSON( act, FILENAME, o );
					}
				}
			}
		} catch ( IOException ignored ) {
		}
	}

	/**
	 * Confirm our installation with IGAWorks.
	 * 
	 * @param offer
	 * @return true, if this was confirmed correctly
	 */
	private synchronized boolean confirmInstallation( final IGAOffer offer ) {
		boolean r = false;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpResponse resp = null;
				HttpEntity ent = null;
				StatusLine status = null;

				final StringBuilder sb = new StringBuilder();
				sb.append( urlPrefix ).append( "/EventCompleteJSON" );
				final HttpPost req = new HttpPost( sb.toString() );
				final List<NameValuePair> l = new ArrayList<NameValuePair>();
				l.add( new BasicNameValuePair( "mediakey", AdParams.IGAWorks.mediaKey ) );
				l.add( new BasicNameValuePair( "campaignkey", offer.id ) );
				l.add( new BasicNameValuePair( "puid", puid ) );
				// The three values go as a form-encoded POST body.
				req.setEntity( new UrlEncodedFormEntity( l ) );

				resp = httpclient.execute( req );
				status = resp.getStatusLine();
				if ( status.getStatusCode() != HttpStatus.SC_OK ) {
					return r;
				}

				ent = resp.getEntity();
				if ( ent == null ) {
					return r;
				}

				try {
					final String s = EntityUtils.toString( ent );
					final ConfirmInstallation o = mapper.readValue( s, ConfirmInstallation.class );
					// A false Result, like a non-200 status or any exception, returns false and
					// leaves the offer pending.
					return o.Result;
				} finally {
					ent.consumeContent();
				}
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		} catch ( Exception e ) {
			// Not confirmed
		}
		return r;
	}

	/**
	 * Encodes the JSON's UTF-8 bytes as URL-safe Base64 without padding or line breaks, so the
	 * value fits straight into the query string.
	 */
	private String mediaCustom( final int points, final String advertisingID ) {
		final MediaCustom mc = new MediaCustom();
		if ( advertisingID != null ) {
			// Use the advertising identifier when available
			mc.aaid = advertisingID;
		} else {
			mc.udid = getUserID();
		}
		mc.appid = main.getPackageName();
		mc.amount = points; // points unit (how many reward units they get per offer)
		try {
			final String json = mapper.writeValueAsString( mc );
			return Base64.encodeToString( json.getBytes( "UTF-8" ), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING );
		} catch ( IOException e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * Holds the instance lock for the whole network call. The browser is opened, and a CPI offer
	 * stored as pending, only when the response carries a RedirectURL.
	 */
	public synchronized void startOffer010( final IGAOffer offer ) {
		final O7AdInfo info = AdManager.getAdInfo( main );
		if ( !info.canUse ) {
			return;
		}

		try {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpResponse resp = null;
				HttpEntity ent = null;
				StatusLine status = null;

				final StringBuilder sb = new StringBuilder();
				sb.append( urlPrefix ).append( "/ParticipateCampaign?" );
				sb.append( "mediakey=" ).append( AdParams.IGAWorks.mediaKey );
				sb.append( "&campaignkey=" ).append( offer.id );
				// Undo the exchange rate conversion applied earlier to recover the reward quantity
				sb.append( "&mediacustom=" ).append( mediaCustom( exchangeRateDenominator != 0 ? ( offer.points * exchangeRateDenominator + getExchangeRate() - 1 ) / getExchangeRate() : offer.points / getExchangeRate(), info.ID ) );
				// With an advertising ID it serves as both adid and usn; otherwise puid and the
				// plain user ID are sent.
				if ( info.ID != null ) {
					sb.append( "&adid=" ).append( info.ID );
					sb.append( "&usn=" ).append( info.ID );
				} else {
					sb.append( "&puid=" ).append( puid );
					sb.append( "&usn=" ).append( getUserID() );
				}

				sb.append( "&platform=" ).append( PLATFORM_ID );

				resp = httpclient.execute( new HttpGet( sb.toString() ) );
				status = resp.getStatusLine();
				if ( status.getStatusCode() != HttpStatus.SC_OK ) {
					return;
				}

				ent = resp.getEntity();
				if ( ent == null ) {
					return;
				}

				try {
					final String s = EntityUtils.toString( ent );
					final AdParticipate o = mapper.readValue( s, AdParticipate.class );
					if ( o.RedirectURL != null ) {
						final Uri uri = Uri.parse( o.RedirectURL );
						final Intent launchBrowser = new Intent( Intent.ACTION_VIEW, uri );
						main.startActivity( launchBrowser );
						// For apps we want to also inform the user that this will be a pending request when it's been installed
						if ( "CPI".equals( offer.campaignType ) ) {
							addPendingOffer( offer );
						}
					}
				} finally {
					ent.consumeContent();
				}
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		} catch ( Exception e ) {
			// Request failed, offer not started
		}
	}

	private String getPUID() {
		return getUID( getUserID() );
	}

	/**
	 * Encrypts the given user ID with AES/CBC, using secretKey as the key and its
	 * first 16 bytes as the IV. The result, if not empty, is hex-encoded.
	 * 
	 * @param X user ID
	 * @return hex-encoded encrypted user ID, or null on failure
	 */
	private String getUID( String X ) {
		String r = null;
		final String secretKey = "REPLACE_WITH_32_BYTE_AES_KEY_XXX";
		final String AES = "AES";
		final SecretKeySpec k = new SecretKeySpec( secretKey.getBytes(), AES );
		// The key and IV bytes come from getBytes with the platform default charset; a key length
		// AES doesn't accept makes init throw, leaving the result null.
		final IvParameterSpec iv = new IvParameterSpec( secretKey.substring( 0, 16 ).getBytes() );
		try {
			final Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5PADDING" );
			cipher.init( Cipher.ENCRYPT_MODE, k, iv );
			// A null user ID throws here and is caught, so the method returns null.
			final byte[] result = cipher.doFinal( X.getBytes() );
			if ( !( result == null || result.length == 0 ) ) {
				// hex-ascii encoding of the cipher text
				final int len = result.length;
				final StringBuffer b = new StringBuffer( len * 2 );
				for ( int i = 0; i < len; ++i ) {
					// Masking with 255 makes the byte unsigned and the leading zero pads single
					// digits: byte -1 gives "0ff" then "ff", and byte 5 gives "05".
					String x = ( "0" + Integer.toHexString( (int) result[i] & 255 ) );
					// last two hex digits
					x = x.substring( x.length() - 2 );
					b.append( x );
				}
				r = b.toString();
			}
		} catch ( Exception e ) {
			// Ignore
		}
		return r;
	}

	/**
	 * Returns null instead of throwing when writing fails.
	 */
	@Override
	protected String serialise( List<Offer> offers ) {
		String r = null;
		try {
			r = mapper.writeValueAsString( offers );
		} catch ( IOException e ) {
			r = null;
		}
		return r;
	}

	@Override
	protected List<Offer> deserialise( String offersJSON ) {
		List<Offer> r = null;
		try {
			r = mapper.readValue( offersJSON, new TypeReference<List<IGAOffer>>() {
			} );
		} catch ( IOException e ) {
			r = null;
		}
		return r;
	}

	/**
	 * A rate of zero or less becomes 1, which also keeps the divisions in startOffer010 from
	 * dividing by zero.
	 */
	private int getExchangeRate() {
		int r = AdManager.getAdManagerCallback().getExchangeRate( "igaworks" );
		if ( r <= 0 ) r = 1;
		return r;
	}
}

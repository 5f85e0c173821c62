/*
 * Picks one ad by walking a priority list of termination types. Before that it downloads assets
 * and builds a map of device, network and location parameters. loadAd gathers this data and then
 * tries each type in order. determineSkip makes a weighted random draw to decide whether a type is
 * skipped. doRefreshCall tries that type's ad-type list recursively until a refresh yields a
 * loaded ad. The outcome is one of the AdLoad subclasses: LoadedAd, SkippedAd or NoAd.
 */
package com.welrenex.postitial.loader;

import com.welrenex.android.configuration.AdModule;
import com.welrenex.android.configuration.Refreshable;
import com.welrenex.android.resource.drawable.AssetsRunnable;
import com.welrenex.context.WelreNexContext;
import com.welrenex.data.pojos.RetrievedPackage;
import com.welrenex.data.pojos.TerminationType;
import com.welrenex.highlander.schema.SchemaParser;
import com.welrenex.postitial.client.AdClientImpl;
import com.welrenex.postitial.launcher.AdStatesMachine;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.loader.ResourceLoader;
import llc.ufwa.data.resource.provider.DefaultResourceProvider;
import llc.ufwa.exception.FourOhOneException;
import llc.ufwa.util.WebUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PriorityAdLoaderEngine {

	private static final Logger logger;
	static {
		logger = LoggerFactory.getLogger(PriorityAdLoaderEngine.class);
	}
	/**
	 * Result of loadAd when determineSkip rejects a termination type; it stops the whole priority
	 * walk rather than moving to the next type.
	 */
	public static class SkippedAd extends AdLoad{
		
	}
	
	/**
	 * Result wrapping a successful refresh, together with the termination type and the ad type
	 * integer that produced it.
	 */
	public static class LoadedAd extends AdLoad {
		
		private final int adType;
		private final Refreshable.LoadedAd refreshedAd;
		private final TerminationType terminationType;
		public LoadedAd(Refreshable.LoadedAd refreshed, TerminationType terminationType,
				int adType) {
			this.adType = adType;
			this.refreshedAd = refreshed;
			this.terminationType = terminationType;
		}

		public int getAdType() {
			return adType;
		}

		public TerminationType getTerminationType() {
			return terminationType;
		}

		public Refreshable.LoadedAd getRefreshedAd() {
			return refreshedAd;
		}
	
	}

	/**
	 * Common serializable base for the three outcomes, so callers branch on the subclass with
	 * instanceof.
	 */
	public static class AdLoad implements Serializable {

	}

	/**
	 * Result when no ad type of the stopping termination type produced a loaded ad.
	 */
	public static class NoAd extends AdLoad {

	}

	private final WelreNexContext context;
	private final AdLoaderListener adLoaderListener;
	private final ResourceLoader<TerminationType, AdModule> moduleLoader;
	private final AdClientImpl.AdClientStateMachine adClientStateMachine;
	private final AdStatesMachine adStatesMachine;

	public PriorityAdLoaderEngine(WelreNexContext context,
			AdLoaderListener adLoaderListener,
			AdClientImpl.AdClientStateMachine adClientStateMachine,
			AdStatesMachine adStatesMachine,
			ResourceLoader<TerminationType, AdModule> moduleLoader) {

		this.moduleLoader = moduleLoader;
		this.adStatesMachine = adStatesMachine;
		this.context = context;
		this.adLoaderListener = adLoaderListener;
		this.adClientStateMachine = adClientStateMachine;
	}

	/**
	 * Seeded from the clock at construction and used only by determineSkip, whose synchronized
	 * modifier serializes access to it.
	 */
	private final Random random = new Random(System.currentTimeMillis());

	/**
	 * Lock on the class object, so asset downloads from all engine instances run one at a time;
	 * the rest of the method runs outside the lock.
	 */
	public AdLoad loadAd() throws AdLoadException {
		synchronized (PriorityAdLoaderEngine.class) {

			AssetsRunnable ar = new AssetsRunnable(context, new DefaultResourceProvider<String>() {

				@Override
				public String provide() throws ResourceException {
					return adClientStateMachine.getAssets();
				}
			});
			ar.downloadThem();
		}
		List<TerminationType> priority = adClientStateMachine.getTypesPriorty();

		// An empty priority list is an error rather than a NoAd result.
		if (priority.size() == 0) {
			throw new AdLoadException("priority size 0");
		}

		AdLoad rv = null;
		// Starts empty so both IP parameters are sent as empty strings when getPublicIP throws.
		String ipAddress = "";
		try {
			ipAddress = getPublicIP();
		} catch (ResourceException e) {
			logger.error("ERROR:",e);
		}
		logger.debug("1");

		String idFinal = context.getAdID();
		logger.debug("3");
		Map<String, String> systemParams = new HashMap<String, String>();
		try {

			systemParams.put("DEVICE_IP_ADDRESS", ipAddress);
			systemParams.put("DEVICE_IP_ADDRESS_SECONDARY", ipAddress);

			// A dimension reported as -1 is sent as an empty string rather than "-1".
			systemParams.put(
					"SCREEN_WIDTH",
					context.getScreenWidthAndHeight()[0] != -1 ? Integer
							.toString(context.getScreenWidthAndHeight()[0])
							: "");
			systemParams.put(
					"SCREEN_HEIGHT",
					context.getScreenWidthAndHeight()[1] != -1 ? Integer
							.toString(context.getScreenWidthAndHeight()[1])
							: "");
			logger.debug("4");
			Map<String, String> location = context.getLocation();

			systemParams.put("GPS_FOUND", location.get("GPS_FOUND"));
			systemParams.put("GPS_LAT", location.get("GPS_LAT"));
			systemParams.put("GPS_LONG", location.get("GPS_LONG"));

			logger.debug("5");

			String allowedAccess = context.getNetworkType();

			logger.debug("5");
			
			systemParams.put("NETWORK_CONNECTION", allowedAccess);
			// Any network type other than "wifi" (case-insensitive) is sent as "3".
			systemParams.put("NETWORK_TYPE",
					allowedAccess.equalsIgnoreCase("wifi") ? "2" : "3");
			systemParams.put("CARRIER", context.getCarrier());

			logger.debug("6");
			systemParams.put("APPLICATION_NAME", context.getAppName());
			systemParams.put("IMEI", context.getIMEI());
			systemParams.put("UNHASHED_APPLE_IDFA_OR_GOOGLE_ADID", idFinal);
			systemParams.put("GOOGLE_ID", idFinal);
			systemParams.put("LOCALE", Locale.getDefault().toString());
			systemParams.put("DEVICE_MAKE", context.getDeviceMake());
			systemParams.put("DEVICE_MANUFACTURER",
					context.getDeviceManufacturer());
			systemParams.put("DEVICE_PRODUCT", context.getDeviceProduct());
			systemParams.put("DEVICE_MODEL", context.getDeviceModel());
			systemParams.put("DEVICE_OS", context.getDeviceOperatingSystem());
			systemParams.put("DEVICE_OSV", context.getDeviceOSVersion());
			systemParams.put("DEVICE_OSV_NAME",
					context.getDeviceOSVersionName());
			systemParams.put("DEVICE_TYPE",
					context.isTablet() ? "tablet" : "phone");
			systemParams.put("PACKAGE_NAME", context.getPackageName());
			systemParams.put("IOS_IDA", idFinal);
			systemParams.put("IOS_IDV", context.getIOSIDV());

			logger.debug("7");
			Random rnd = new Random();
			// nextInt(1000000) gives 0 to 999999, so the cache buster ranges from 100 to 1000099.
			String cb = Integer.toString(rnd.nextInt(1000000) + 100);
			systemParams.put("CACHEBUSTER", cb);

			String ANDROID_ID = context.getAndroidID();
			systemParams.put("ANDROID_ID", ANDROID_ID);
			// The hashed ID is computed only when the map already holds "true" under this key at
			// this point.
			if ("true".equals(systemParams.get("NEEDS_ANDROID_SHA1"))) {
				try {
					systemParams.put("ANDROID_ID_SHA1", SHA1(ANDROID_ID));
				} catch (NoSuchAlgorithmException e) {
					logger.error("ERROR: ",e);
				} catch (UnsupportedEncodingException e) {
					logger.error("ERROR: ",e);
				}
			}
			if ("true".equals(systemParams.get("NEEDS_ANDROID_MD5"))) {
				try {
					systemParams.put("ANDROID_ID_MD5", MD5(ANDROID_ID));
				} catch (NoSuchAlgorithmException e) {
					logger.error("ERROR: ",e);
				} catch (UnsupportedEncodingException e) {
					logger.error("ERROR: ",e);
				}
			}
             
            
			logger.debug("8");
		} catch (Throwable t) {
			logger.error("ERROR", t);
			throw t;
		}
		// The loop exits through break in three cases: a skip, an empty ad-type list (NoAd) or a
		// LoadedAd. Only a refresh result that is not a LoadedAd moves on to the next termination
		// type.
		for (TerminationType terminationType : priority) {

			if (determineSkip(terminationType)) {
				rv = new SkippedAd();
				break;
			}

			try {
				AdModule module = moduleLoader.get(terminationType);
				Refreshable refreshable = module.getRefreshable();

				List<Integer> adTypePriorities = terminationType
						.getAdTypePriority();

				if (adTypePriorities.size() > 0) {
					// Removes the first entry from the list returned by getAdTypePriority. The
					// remaining entries are passed on for doRefreshCall to fall back through.
					Integer adTypePriority = adTypePriorities.remove(0);
					rv = doRefreshCall(refreshable, adTypePriority, terminationType, module,
							adTypePriorities, systemParams);
					logger.debug("YuMe loaded ad 2 " + rv);
					if (!(rv instanceof LoadedAd)) {
						continue;

					}
					logger.debug("YuMe loaded ad 3 " + rv);

				} else {
					rv = new NoAd();

				}
			} catch (ResourceException re) {
				logger.error("couldn't load ad", re);
				// A failure to fetch the module aborts the whole load rather than trying the next
				// type.
				throw new AdLoadException("Couldn't load ad", re);
			}

			break;

		}
		if (rv == null) {
			rv = new NoAd();
		}
		return rv;
	}

	private static final String IPADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
			+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
			+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
			+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

	public static boolean validateIP(final String ip) {

		logger.debug("validating IP " + ip);
		if (ip == null) {
			return false;
		}
		/*
		 * validate ip Address
		 */
		Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
		Matcher matcher = pattern.matcher(ip.trim());
		logger.debug("matches " + matcher.matches());
		return matcher.matches();
	}

	/**
	 * Returns the response untrimmed when it validates. Returns null on an invalid body or on a
	 * URL, IO or 401 failure, so the caller can try the next source.
	 */
	private static String getPublicIPFrom(String url) throws ResourceException {
		try {

			String ip = WebUtil.doGet(new URL(url), new HashMap<String, String>(), 1000);
			

			if (validateIP(ip)) {
				return ip;
			} 
		
		} catch (MalformedURLException e) {
			 logger.error("ERROR:",e);
		} catch (IOException e) {
			logger.error("ERROR:",e);
		} catch (FourOhOneException e) {
			logger.error("ERROR:",e);
		}
		return null;

	}

	/**
	 * Queries four sources in a fixed order and returns the first valid address, trimmed, or an
	 * empty string when all fail.
	 */
	private static String getPublicIP() throws ResourceException {

		String ip = getPublicIPFrom("http://checkip.amazonaws.com/");
		logger.debug("ip =" + ip);
		if (ip != null) {
			return ip.trim();
		}
		ip = getPublicIPFrom("http://icanhazip.com/");
		logger.debug("ip1 =" + ip);
		if (ip != null) {
			return ip.trim();
		}

		ip = getPublicIPFrom("http://curlmyip.com/");
		logger.debug("ip2 =" + ip);
		if (ip != null) {
			return ip.trim();
		}
		ip = getPublicIPFrom("http://www.trackip.net/ip");
		logger.debug("ip3 =" + ip);
		if (ip != null) {
			return ip.trim();
		}
		return "";
	}

	/**
	 * Tries one ad type, then recurses on the next entry removed from adTypePriorities, so
	 * recursion depth grows with the list length. For example, with types 3 and 5, a failed
	 * refresh of 3 leads to a refresh of 5; if that also fails, the list is empty and NoAd is
	 * returned.
	 */
	private AdLoad doRefreshCall(Refreshable refreshable,
			Integer adTypePriority, TerminationType terminationType, AdModule module,
			List<Integer> adTypePriorities, Map<String, String> systemParams) {

		try {
		com.welrenex.android.configuration.Refreshable.RefreshedAd refreshedAd = refreshable
				.refresh(SchemaParser.interpretStatic(adTypePriority),
						new HashMap<String, String>(systemParams));

			logger.debug("YuMe loaded ad " + refreshedAd);

			if (refreshedAd instanceof com.welrenex.android.configuration.Refreshable.LoadedAd) {

				// The listener is told before the LoadedAd is returned, and only on success.
				adLoaderListener.adRetrieved(new RetrievedPackage(terminationType,adTypePriority,module.getPI(),module.getCV()));
		

				return new LoadedAd(
						(com.welrenex.android.configuration.Refreshable.LoadedAd) refreshedAd,
						terminationType, adTypePriority);
			}
		}catch(Throwable t){
			logger.debug("UNCAUGHT EXCEPTION",t);
		}

		AdLoad rv = null;
		if (adTypePriorities.size() > 0) {
			Integer nextAdType = adTypePriorities.remove(0);
			rv = doRefreshCall(refreshable, nextAdType, terminationType, module, adTypePriorities,
					new HashMap<String,String>(systemParams));
		} else {

			rv = new NoAd();
		}

		return rv;
	}

	/**
	 * Returns true to skip. The percentage comes from the first-possibility or subsequent setting,
	 * depending on the state machine. For example, with a percentage of 30, a draw of 31 rejects
	 * the type, which is recorded through adStatesMachine.skip before returning true.
	 */
	private synchronized boolean determineSkip(TerminationType terminationType) {

		boolean rv = true;

		AdStatesMachine.PossibilityType possibilityType = adStatesMachine
				.getPossibilityType(terminationType);

		boolean accept = false;

		int percentage = -1;

		if (possibilityType == AdStatesMachine.PossibilityType.FIRST_POSSIBILITY) {
			percentage = terminationType.getFirstPercentage();
		} else {
			percentage = terminationType.getSubsequentPercentage();
		}

		if (percentage == 0) {
			accept = false;
		} else if (percentage == 100) {
			accept = true;
		} else {

			// nextInt(100) + 1 yields 1 to 100, so a percentage p accepts p draws in 100; 0 and
			// 100 are handled above without drawing.
			int randomNumber = random.nextInt(100) + 1;

			logger.debug("random " + randomNumber);
			logger.debug("chance " + percentage);
			if (randomNumber <= percentage) {

				accept = true;
			} else {

				accept = false;
			}
		}

		if (accept) {
			rv = false;
		} else {
			adStatesMachine.skip(terminationType);
		}

		return rv;

	}
	
	/**
	 * Writes two lowercase hex digits per byte, high nibble first, because the do-while runs
	 * twice. For example, byte 0x3C gives "3c". For a negative byte such as -1, >>> on the
	 * sign-extended int is masked to 15, giving "ff".
	 */
	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		
		for (byte b : data) {
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;

			do {
				buf.append(halfbyte >= 0 && halfbyte <= 9 ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));  
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}

		return buf.toString();
	}

	private static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {

		MessageDigest md = MessageDigest.getInstance("MD5");

		byte[] array = md.digest(text.getBytes("UTF-8"));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; ++i) {
			// OR-ing with 0x100 forces three hex digits, and dropping the first keeps a leading
			// zero. For example, 0x0A becomes "10a", which yields "0a".
			sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
		}

		return sb.toString();

	}

	private static String SHA1(String text) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// Passing text.length() as the byte count matches the encoded length because ISO-8859-1
		// encodes each char as one byte.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1hash = md.digest();

		return convertToHex(sha1hash);
	}
}

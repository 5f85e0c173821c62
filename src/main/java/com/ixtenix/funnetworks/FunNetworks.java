/*
 * Static configuration holder that builds backend request URLs for the grid, ping, rate-app, video
 * gallery and assets services. Setters store app identity (package name, version, device id,
 * build) and feature flags in static fields that the builders read, so they must run before any
 * builder; version and the grid prefix are dereferenced directly. The video gallery, assets and
 * grid-query builders first call updateStats to refresh screen size, store presence and the
 * advertising id, then append device, locale and flag parameters. Host rewriting is shared: the
 * marker file from getDevelFile redirects requests to the development host, and an apps2 switch
 * (argument or preference) swaps in the alternate host. Link listeners registered here receive
 * item and app link requests.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.ui.dialog.RateThisAppView;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.UserIdConverter;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class FunNetworks {
    /**
     * Alternate host that adjustUrlForHost and adjustUrlForContext put in place of the main host
     * when the apps2 switch is on.
     */
    public static final String APPS2_OUTFIT7 = "apps2.funnetworks.example";
    public static final String APPS_OUTFIT7 = "apps.funnetworks.example";
    public static final String APPS_OUTFIT7_IS_SUBSCRIBED_URL = "http://apps.funnetworks.example/rest/talkingFriends/v2/newsletter/is-subscribed/Android";
    public static final String APPS_OUTFIT7_PING_URL = "http://apps.funnetworks.example/rest/talkingFriends/v1/ping";
    public static final String ASSETS_URL_SERVICE_PREFIX_V1 = "http://apps.funnetworks.example/rest/talkingFriends/v1/assets-url/Android";
    public static final String[] characterNames = {"Tom", "Angela", "Ginger"};
    public static final String gcmAccount = "YOUR_GCM_SENDER_ID";
    /**
     * Format template with two %s slots, to be filled with String.format before use.
     */
    public static final String gcmUnsbscribeURL = "http://apps.funnetworks.example/rest/talkingFriends/v1/push-notification/delete/%s/%s/";
    public static final String GRID_URL_PREFIX_V2 = "http://apps.funnetworks.example/rest/talkingFriends/v3/Android";
    public static final String GRID_URL_PREFIX_V2_DEVEL = "http://apps.funnetworks.example/rest/talkingFriends/v3/Android-devel";
    /**
     * Development grid root; setGridURLPrefix appends the last path segment of the requested
     * prefix to it when the marker file exists.
     */
    private static final String GRID_URL_PREFIX_V2_DEVEL2 = "http://be.funnetworks.example/rest/talkingFriends/v3/";
    public static final String LIBRARY_VERSION = "10.7";
    public static final String NEW_VIDEO_GALLERY_URL = "http://apps.funnetworks.example/rest/video-gallery/v3/videos";
    public static final String PREF_GOT_NOTIFICATION = "gotNotification";
    public static final String RATE_THIS_APP_URL = "http://apps.funnetworks.example/rest/talkingFriends/v1/rate-app/Android";
    public static final String REPORT_IA_MAGIC = "REPORT_IA_MAGIC_PLACEHOLDER";
    /**
     * Name of the preferences file; the methods below pass the same literal "prefs", so both must
     * change together.
     */
    public static final String SHARED_PREFERENCES = "prefs";
    public static final String URI_AUTHORITY = "apps.funnetworks.example";
    public static final String URI_PARAM_DID = "did";
    public static final String URI_PARAM_SIG = "sig";
    public static final String URI_PARAM_TIMESTAMP = "timestamp";
    public static final String URI_SCHEME_HTTP = "http";
    public static final String URI_VIDEO_GALLERY_MEDIA_YOUTUBE = "YouTube";
    public static final String URI_VIDEO_GALLERY_REPORT_EVENT_URL = "rest/talkingFriends/v1/video/report-event/";
    public static final String VIDEO_GALLERY_REPORT_EVENT_URL = "http://apps.funnetworks.example/rest/talkingFriends/v1/video/report-event/";
    /**
     * Set by updateStats from Play services, with a leading "-" when the user limits ad tracking;
     * stays null, or keeps its last value, when the lookup fails.
     */
    private static String advertisingId;
    private static String assetsUrlServicePrefix;
    private static String build;
    private static boolean childMode;
    private static String customGridParams;
    /**
     * Measured once by updateStats while null and then reused; builders read densityDpi from it
     * only after calling updateStats.
     */
    private static DisplayMetrics displayMetrics;
    private static boolean flurryEnabled;
    private static String gridUrlPrefix;
    private static boolean iBad;
    private static boolean iapu;
    private static boolean marketAvailable;
    private static boolean offers;
    private static OpenItemThroughLinkInterface openItemThroughLinkListener;
    private static OpenTalkingAppLinkInterface openTalkingAppLinkListener;
    /**
     * Appended as &plv in grid queries only when non-null.
     */
    public static String plv;
    private static String pingUrlPrefix;
    private static String userAgent;
    private static String version;
    private static boolean videoSharingGallery;
    public static final String TAG = FunNetworks.class.getName();
    private static String udid;
    /**
     * Chooses the query key for udid: uid when true, otherwise did in grid queries and udid in
     * rate-app and video gallery URLs.
     */
    private static boolean useUid = false;
    private static String packageName;
    /**
     * Zero until updateStats measures the screen; the short side is sent as &w and the long side
     * as &h.
     */
    private static int screenLongSide = 0;
    private static int screenShortSide = 0;
    /**
     * Recomputed on every updateStats call from the store package's signing digest, not merely
     * from its presence.
     */
    private static boolean playStoreInstalled;

    /**
     * Callback set through setOpenItemThroughLinkInterface; openItemThroughLink forwards item ids
     * to it and does nothing when none is set.
     */
    public interface OpenItemThroughLinkInterface {
        void openItemThroughLink(String str);
    }

    public interface OpenTalkingAppLinkInterface {
        void openTalkingAppLink(String str);
    }

    /**
     * Holder whose single public field stays null until assigned.
     */
    public static class JSONResponse implements NonObfuscatable {
        public String clientCountryCode = null;
    }

    static {
        // Class-load defaults: build is "free" until setBuild is called, and videoSharingGallery,
        // iapu, childMode, offers and iBad start false.
        videoSharingGallery = false;
        iapu = false;
        childMode = false;
        offers = false;
        iBad = false;
        flurryEnabled = true;
        build = "free";
    }

    /**
     * Grid request URL: gridUrlPrefix with its host rewritten (apps2 host when timestampOnly),
     * then a grid query. overrideSendCpuInfo is passed as reportPush, so true adds &rp=true and
     * any push extras; eventSource becomes &pid when non-null; compression is passed as false.
     */
    public static String buildRequestUrl(long scrollerTimestamp, long newsTimestamp, boolean timestampOnly, Activity activity, boolean overrideSendCpuInfo, boolean sendSessionId, String eventSource) {
        String host = adjustUrlForHost(gridUrlPrefix, timestampOnly);
        String gridQuery = buildGridQuery(scrollerTimestamp, newsTimestamp, activity, overrideSendCpuInfo, false, true, eventSource);
        return String.valueOf(host) + gridQuery;
    }

    /**
     * Ping URL: the ping prefix, moved to the development host when the marker file exists, plus a
     * grid query with the device id but no push reporting or compression. The apps2 switch is not
     * applied here, and pingUrlPrefix must be set through setPingURLPrefix first.
     */
    public static String getPingUrl(Activity activity) {
        String pingUrl = pingUrlPrefix;
        if (getDevelFile().exists()) {
            pingUrl = pingUrl.replace(APPS_OUTFIT7, "be.funnetworks.example");
        }
        String gridQuery = buildGridQuery(0L, 0L, activity, false, false, true);
        return String.valueOf(pingUrl) + gridQuery;
    }

    /**
     * Rate-app URL carrying appId, version, library version, the device id under uid or udid, the
     * star rating and the rate dialog's debug flag. Unlike the other builders it does not call
     * updateStats. Example: rating 4 with useUid false ends in
     * "&udid=<udid>&stars=4&devel=<debugMode>".
     */
    public static String buildRateAppUrl(boolean timestampOnly, int rating) {
        String prefix = RATE_THIS_APP_URL;
        if (getDevelFile().exists()) {
            prefix = prefix.replace(APPS_OUTFIT7, "be.funnetworks.example");
        }
        String url = adjustUrlForHost(prefix, timestampOnly);
        StringBuilder urlBuilder = new StringBuilder(String.valueOf(url));
        urlBuilder.append("/?appId=").append(packageName);
        urlBuilder.append("&v=").append(URLEncoder.encode(version));
        urlBuilder.append("&lv=").append(LIBRARY_VERSION);
        if (useUid) {
            urlBuilder.append("&uid=");
        } else {
            urlBuilder.append("&udid=");
        }
        urlBuilder.append(udid);
        urlBuilder.append("&stars=").append(rating);
        urlBuilder.append("&devel=").append(RateThisAppView.debugMode);
        return urlBuilder.toString();
    }

    public static String buildVideoGalleryUrl(Context context, boolean timestampOnly, long videoGalleryTimestamp) {
        updateStats(context);
        String appStore = null;
        // releaseType is the last path segment of the grid prefix: Android-devel gives isDevel
        // true and no store; Android-store gives store "store"; plain Android gives neither.
        String releaseType = gridUrlPrefix.substring(gridUrlPrefix.lastIndexOf("/") + 1);
        boolean isDevel = releaseType.contains("devel");
        if (releaseType.contains("-") && !releaseType.contains("devel")) {
            appStore = releaseType.substring(releaseType.lastIndexOf("-") + 1);
        }
        String prefix = NEW_VIDEO_GALLERY_URL;
        if (getDevelFile().exists()) {
            prefix = prefix.replace(APPS_OUTFIT7, "be.funnetworks.example");
        }
        // Region id is read up front; a null result adds nothing further down.
        String workaroundRegionId = Util.getRegionId(context);
        String url = adjustUrlForHost(prefix, timestampOnly);
        StringBuilder urlBuilder = new StringBuilder(String.valueOf(url));
        urlBuilder.append("/?appId=").append(packageName);
        urlBuilder.append("&appVersion=").append(URLEncoder.encode(version));
        urlBuilder.append("&lv=").append(LIBRARY_VERSION);
        if (useUid) {
            urlBuilder.append("&uid=");
        } else {
            urlBuilder.append("&udid=");
        }
        urlBuilder.append(udid);
        urlBuilder.append("&devel=").append(isDevel);
        urlBuilder.append("&platform=android");
        if (appStore != null) {
            urlBuilder.append("&appStore=").append(appStore);
        }
        urlBuilder.append("&model=").append(URLEncoder.encode(Build.MODEL));
        urlBuilder.append("&os=").append(URLEncoder.encode(Build.VERSION.RELEASE));
        urlBuilder.append("&lc=").append(Util.getLanguageCode());
        urlBuilder.append("&iapu=").append(iapu);
        urlBuilder.append("&vgTs=").append(videoGalleryTimestamp);
        urlBuilder.append("&gplay=").append(playStoreInstalled);
        urlBuilder.append("&cc=").append(Locale.getDefault().getCountry());
        // Presence of an su binary in either of two system paths is reported as &jb.
        boolean isDeviceRooted = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
        urlBuilder.append("&jb=").append(isDeviceRooted);
        urlBuilder.append("&wifi=").append(Util.isOnWifi(context));
        // cpu value is abi, core count, 0 for low-end or 1 otherwise, then a fixed 1, e.g.
        // armeabi-v7a,4,1,1.
        urlBuilder.append("&cpu=").append(Util.getCpuAbi()).append(",").append(Util.getCpuCoreCount()).append(",").append(Util.isLowEndCpu() ? "0" : "1").append(",1");
        urlBuilder.append("&w=").append(screenShortSide);
        urlBuilder.append("&h=").append(screenLongSide);
        urlBuilder.append("&cm=").append(childMode);
        // ssf pairs the low four bits of screenLayout (the screen size class, e.g. 3 for large)
        // with the density, e.g. 3,320.
        urlBuilder.append("&ssf=").append(context.getResources().getConfiguration().screenLayout & 15).append(",").append(displayMetrics.densityDpi);
        urlBuilder.append("&agp=").append(isAgeGateConfirmed(context));
        // Raw UTC offset in seconds, without daylight saving; UTC+1 gives 3600000 / 1000 = 3600.
        urlBuilder.append("&tzo=").append(TimeZone.getDefault().getRawOffset() / 1000);
        String aid;
        // Prefers the Play services advertising id, encoded through UserIdConverter; otherwise
        // falls back to an aid built from the hashed Android id, which may be empty.
        if (advertisingId != null) {
            aid = "&aid=" + URLEncoder.encode(UserIdConverter.encodeUserId(advertisingId, context));
        } else {
            aid = buildIdParameter(context, "aid", true);
        }
        urlBuilder.append(aid);
        if (workaroundRegionId == null) {
            workaroundRegionId = "";
        } else {
            workaroundRegionId = "&rId=" + URLEncoder.encode(workaroundRegionId);
        }
        urlBuilder.append(workaroundRegionId);
        urlBuilder.append("&iBAD=").append(iBad);
        return urlBuilder.toString();
    }

    public static String buildAssetsUrl(String assetsUrlPrefix, Activity activity, boolean timestampOnly, long assetsUpdateTimestamp) {
        // updateStats runs first so screen sides, displayMetrics, store flags and advertisingId
        // are current for the parameters below.
        updateStats(activity);
        String appStore = null;
        String releaseType = gridUrlPrefix.substring(gridUrlPrefix.lastIndexOf("/") + 1);
        boolean isDevel = releaseType.contains("devel");
        if (releaseType.contains("-") && !releaseType.contains("devel")) {
            appStore = releaseType.substring(releaseType.lastIndexOf("-") + 1);
        }
        String prefix = assetsUrlPrefix;
        if (getDevelFile().exists()) {
            prefix = prefix.replace(APPS_OUTFIT7, "be.funnetworks.example");
        }
        String url = adjustUrlForHost(prefix, timestampOnly);
        StringBuilder urlBuilder = new StringBuilder(String.valueOf(url));
        // The query starts with devel; ts is the current time, while last_update carries the
        // caller's assetsUpdateTimestamp.
        urlBuilder.append("/?devel=").append(isDevel);
        urlBuilder.append("&ts=").append(System.currentTimeMillis());
        urlBuilder.append("&v=").append(URLEncoder.encode(version));
        urlBuilder.append("&lv=").append(LIBRARY_VERSION);
        // Sends the device id under uid, URL-encoded, whatever useUid says.
        urlBuilder.append("&uid=").append(URLEncoder.encode(udid));
        urlBuilder.append(advertisingId != null ? "&aid=" + URLEncoder.encode(UserIdConverter.encodeUserId(advertisingId, activity)) : buildIdParameter(activity, "aid", true));
        urlBuilder.append("&appname=").append(packageName);
        boolean isDeviceRooted = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
        urlBuilder.append("&jb=").append(isDeviceRooted);
        urlBuilder.append("&sdk=").append(Build.VERSION.SDK);
        // appStore can be null here, in which case StringBuilder appends the text null.
        urlBuilder.append("&appStore=").append(appStore);
        urlBuilder.append("&last_update=").append(assetsUpdateTimestamp);
        urlBuilder.append("&model=").append(URLEncoder.encode(Build.MODEL));
        urlBuilder.append("&cpu=").append(Util.getCpuAbi()).append(",").append(Util.getCpuCoreCount()).append(",").append(Util.isLowEndCpu() ? "0" : "1").append(",1");
        urlBuilder.append("&lc=").append(Util.getLanguageCode());
        urlBuilder.append("&ssf=").append(activity.getResources().getConfiguration().screenLayout & 15).append(",").append(displayMetrics.densityDpi);
        urlBuilder.append("&ssc=").append(activity.getString(R.string.scaleFactor));
        urlBuilder.append("&w=").append(screenShortSide);
        urlBuilder.append("&h=").append(screenLongSide);
        urlBuilder.append("&wifi=").append(Util.isOnWifi(activity));
        urlBuilder.append("&os=").append(URLEncoder.encode(Build.VERSION.RELEASE));
        urlBuilder.append("&gplay=").append(playStoreInstalled);
        // Read from the prefs file; false when never stored.
        boolean isAndroidMessageShown = activity.getSharedPreferences("prefs", 0).getBoolean("iape", false);
        urlBuilder.append("&iape=").append(isAndroidMessageShown);
        urlBuilder.append("&cm=").append(childMode);
        boolean isOutfit7MessageEnabled = Util.isO7MessageEnabled(activity);
        // This flag is sent as 1 or 0 rather than true or false.
        urlBuilder.append("&").append("o7msg=").append(isOutfit7MessageEnabled ? "1" : "0");
        urlBuilder.append("&cc=").append(Locale.getDefault().getCountry());
        urlBuilder.append("&tzo=").append(TimeZone.getDefault().getRawOffset() / 1000);
        urlBuilder.append("&agp=").append(isAgeGateConfirmed(activity));
        // Unhashed Android id as &anid, or nothing when the id is missing or rejected.
        urlBuilder.append(buildIdParameter(activity, "anid", false));
        urlBuilder.append("&iBAD=").append(iBad);
        return urlBuilder.toString();
    }

    /**
     * Returns "&aid=<hashed Android id>" or an empty string; it does not use the advertising id.
     */
    public static String getAidParameter(Context context) {
        return buildIdParameter(context, "aid", true);
    }

    /**
     * Reads Settings.Secure android_id and rejects null, blank, one fixed value and the literal
     * text "null" by returning "", so callers can append without checks. Otherwise returns
     * "&<idName>=" plus the trimmed id, passed through UserIdConverter.encodeUserId when hash is
     * true, then URL-encoded; idName anid with hash false gives "&anid=<id>".
     */
    private static String buildIdParameter(Context context, String idName, boolean hash) {
        String id = "";
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        if (!(androidId == null || androidId.trim().equals("") || androidId.equals("9774d56d682e549c") || androidId.equals("null"))) {
            id = String.valueOf(id) + "&" + idName + "=";
            id = String.valueOf(id) + URLEncoder.encode(hash ? UserIdConverter.encodeUserId(androidId.trim(), context) : androidId.trim());
        }
        return id;
    }

    /**
     * Public overload passing a null pid. Its send_cpu_info argument becomes reportPush (adds
     * &rp=true and push extras) and add_sig_ts becomes compress (adds &compression=zip).
     */
    public static String buildGridQuery(long updateTimestamp, long newsTimestamp, Activity activity, boolean send_cpu_info, boolean add_sig_ts, boolean send_uid) {
        return buildGridQuery(updateTimestamp, newsTimestamp, activity, send_cpu_info, add_sig_ts, send_uid, null);
    }

    /**
     * True only when the store package's first signing certificate (flag 64 requests signatures)
     * hashes to the expected SHA-1 hex; any exception, such as the package being absent, gives
     * false.
     */
    public static boolean isPlayStoreSigned(Context context) {
        try {
            if (Util.getSha1Hex(context.getPackageManager().getPackageInfo("com.android.vending", 64).signatures[0].toByteArray()).equals("38918a453d07199354f8b19af05ec6562ced5788")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Refreshes the shared device state the builders read. The screen is measured only while
     * displayMetrics is null; store signature, market intent resolution and the advertising id are
     * recomputed on every call.
     */
    public static void updateStats(Context context) {
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(displayMetrics);
            // Sides are stored regardless of orientation: 1080x1920 and 1920x1080 both give short
            // 1080 and long 1920.
            if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
                screenShortSide = displayMetrics.widthPixels;
                screenLongSide = displayMetrics.heightPixels;
            } else {
                screenLongSide = displayMetrics.widthPixels;
                screenShortSide = displayMetrics.heightPixels;
            }
        }
        playStoreInstalled = isPlayStoreSigned(context);
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + context.getPackageName()));
        marketAvailable = context.getPackageManager().queryIntentActivities(intent, 0).isEmpty() ? false : true;
        AdvertisingIdClient.Info idInfo = null;
        try {
            // Play services failures are swallowed, leaving advertisingId as it was, possibly
            // null, so builders fall back to the Android id.
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
        } catch (GooglePlayServicesNotAvailableException e2) {
        } catch (GooglePlayServicesRepairableException e3) {
        }
        if (idInfo != null) {
            String advertisingIdPrefix = "";
            // Limited ad tracking is signalled by a leading "-" before the id.
            if (idInfo.isLimitAdTrackingEnabled()) {
                advertisingIdPrefix = "-";
            }
            advertisingId = String.valueOf(advertisingIdPrefix) + idInfo.getId();
        }
    }

    /**
     * Builds the query, starting with "/?appname=", that follows a grid or ping base URL. The
     * device id is sent only when sendUid, under uid or did per useUid; customGridParams follows
     * &iBAD, and push extras come last.
     */
    private static String buildGridQuery(long updateTimestamp, long newsTimestamp, Activity activity, boolean reportPush, boolean compress, boolean sendUid, String pid) {
        // Must run before displayMetrics is read below, since it is null until updateStats
        // measures the screen.
        updateStats(activity);
        SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
        prefs.getLong("prefs_vgTs", 0L);
        // gridTs is 0 when never stored.
        long gridTimestamp = prefs.getLong("gridTs", 0L);
        StringBuilder query = new StringBuilder("/?appname=").append(packageName);
        query.append("&model=").append(URLEncoder.encode(Build.MODEL));
        query.append("&sdk=").append(Build.VERSION.SDK);
        query.append("&iapu=").append(iapu);
        query.append("&os=").append(URLEncoder.encode(Build.VERSION.RELEASE));
        query.append("&cc=").append(Locale.getDefault().getCountry());
        query.append("&lc=").append(Util.getLanguageCode());
        query.append("&v=").append(URLEncoder.encode(version));
        if (sendUid) {
            query.append(useUid ? "&uid=" : "&did=").append(URLEncoder.encode(udid));
        }
        query.append(advertisingId != null ? "&aid=" + URLEncoder.encode(UserIdConverter.encodeUserId(advertisingId, activity)) : buildIdParameter(activity, "aid", true));
        query.append("&last_update=").append(updateTimestamp);
        query.append("&newsTs=").append(newsTimestamp);
        // vsg is left out entirely when VideoGallery reports disabled.
        if (!VideoGallery.isDisabled()) {
            query.append("&vsg=").append(videoSharingGallery);
        }
        query.append("&gridTs=").append(gridTimestamp);
        query.append("&ts=").append(System.currentTimeMillis());
        query.append("&wifi=").append(Util.isOnWifi(activity));
        query.append("&cpu=").append(Util.getCpuAbi()).append(",").append(Util.getCpuCoreCount()).append(",").append(Util.isLowEndCpu() ? "0" : "1").append(",1");
        query.append("&lv=").append(LIBRARY_VERSION);
        query.append("&tzo=").append(TimeZone.getDefault().getRawOffset() / 1000);
        if (reportPush) {
            query.append("&rp=true");
        }
        query.append("&cm=").append(childMode);
        query.append("&w=").append(screenShortSide);
        query.append("&h=").append(screenLongSide);
        query.append("&ssc=").append(activity.getString(R.string.scaleFactor));
        query.append("&bld=").append(build);
        query.append("&gplay=").append(playStoreInstalled);
        query.append("&market=").append(marketAvailable);
        query.append("&ssf=").append(activity.getResources().getConfiguration().screenLayout & 15).append(",").append(displayMetrics.densityDpi);
        if (compress) {
            query.append("&compression=zip");
        }
        query.append("&agp=").append(isAgeGateConfirmed(activity));
        if (pid != null) {
            query.append("&pid=").append(URLEncoder.encode(pid));
        }
        query.append(buildIdParameter(activity, "anid", false));
        query.append("&sn=").append(Build.SERIAL);
        if (plv != null) {
            query.append("&plv=").append(plv);
        }
        query.append("&iBAD=").append(iBad);
        // Inserted unencoded, so customGridParams must already be a valid key=value query
        // fragment.
        if (customGridParams != null) {
            query.append("&").append(customGridParams);
        }
        String result = query.toString();
        // pass along details of the push notification that opened the activity
        if (reportPush && activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            // pnd and notification_action extras are URL-encoded into &pnd and &pna, each only
            // when its key is present.
            if (activity.getIntent().getExtras().containsKey("pnd")) {
                result = result + "&pnd=" + URLEncoder.encode(activity.getIntent().getExtras().getString("pnd"));
            }
            if (activity.getIntent().getExtras().containsKey("notification_action")) {
                result = result + "&pna=" + URLEncoder.encode(activity.getIntent().getExtras().getString("notification_action"));
            }
        }
        return result;
    }

    public static void setUserAgent(String newUserAgent) {
        userAgent = newUserAgent;
    }

    /**
     * udid is URL-encoded by the grid and assets builders but appended as-is by the rate-app and
     * video gallery builders.
     */
    public static void setUDID(String u) {
        udid = u;
    }

    public static String getUdid() {
        return udid;
    }

    public static void setUseUid(boolean b) {
        useUid = b;
    }

    public static boolean isUseUid() {
        return useUid;
    }

    public static void setVersion(String v) {
        version = v;
    }

    /**
     * Sent as &bld in grid queries.
     */
    public static void setBuild(String b) {
        build = b;
    }

    public static String getVersion() {
        return version;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setPackageName(String p) {
        packageName = p;
    }

    /**
     * Normalizes, then stores the grid prefix. A "-devel" that is not at the end is removed, so
     * Android-devel-x becomes Android-x while Android-devel stays. The value is kept as is when it
     * equals the v3 Android prefix or the marker file is absent; otherwise the development root
     * plus its last path segment is used.
     */
    public static void setGridURLPrefix(String gridURLPrefix) {
        if (gridURLPrefix.contains("-devel") && !gridURLPrefix.endsWith("-devel")) {
            gridURLPrefix = gridURLPrefix.replace("-devel", "");
        }
        if (gridURLPrefix.equals(GRID_URL_PREFIX_V2) || !getDevelFile().exists()) {
            gridUrlPrefix = gridURLPrefix;
        } else {
            gridUrlPrefix = String.valueOf(GRID_URL_PREFIX_V2_DEVEL2) + gridURLPrefix.substring(gridURLPrefix.lastIndexOf("/") + 1);
        }
    }

    public static String getGridUrlPrefix() {
        return gridUrlPrefix;
    }

    public static void setAssetsURLServicePrefix(String assetsURLServicePrefix) {
        assetsUrlServicePrefix = assetsURLServicePrefix;
    }

    public static void setPingURLPrefix(String pingURLPrefix) {
        pingUrlPrefix = pingURLPrefix;
    }

    public static void setSendCpuInfo(boolean b) {
    }

    /**
     * The marker-file replacement runs first, so in development the main host is already gone and
     * the apps2 swap changes nothing; with no marker file and useApps2 true, the main host becomes
     * the apps2 host.
     */
    public static String adjustUrlForHost(String url, boolean useApps2) {
        String previous = url;
        if (getDevelFile().exists()) {
            previous = url.replace(APPS_OUTFIT7, "be.funnetworks.example");
        }
        if (useApps2) {
            previous = previous.replace(APPS_OUTFIT7, APPS2_OUTFIT7);
        }
        return previous;
    }

    /**
     * Same rewrite as adjustUrlForHost, but the apps2 switch comes from the preference set by
     * setUseApps2.
     */
    public static String adjustUrlForContext(String url, Context context) {
        String previous = url;
        if (getDevelFile().exists()) {
            previous = previous.replace(APPS_OUTFIT7, "be.funnetworks.example");
        }
        if (isUseApps2(context)) {
            previous = previous.replace(APPS_OUTFIT7, APPS2_OUTFIT7);
        }
        return previous;
    }

    public static boolean isUseApps2(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
        // False when never stored.
        return prefs.getBoolean("apps2", false);
    }

    public static void setUseApps2(Context context, boolean b) {
        // commit() writes the preference to disk before returning.
        context.getSharedPreferences("prefs", 0).edit().putBoolean("apps2", b).commit();
    }

    /**
     * Development host when the marker file exists; otherwise the main host, or the apps2 host
     * when the preference is set.
     */
    public static String getHost(Context context) {
        if (getDevelFile().exists()) {
            return "be.funnetworks.example";
        }
        return adjustUrlForContext(APPS_OUTFIT7, context);
    }

    public static boolean isVideoSharingGallery() {
        return videoSharingGallery;
    }

    public static void setVideoSharingGallery(boolean vsg) {
        videoSharingGallery = vsg;
    }

    public static void setIapu(boolean eIapu) {
        iapu = eIapu;
    }

    public static boolean isIapu() {
        return iapu;
    }

    public static void setChildMode(boolean eChild) {
        childMode = eChild;
    }

    public static void setOffers(boolean eOffers) {
        offers = eOffers;
    }

    public static void setOpenItemThroughLinkInterface(OpenItemThroughLinkInterface listener) {
        openItemThroughLinkListener = listener;
    }

    public static void setOpenTalkingAppLinkInterface(OpenTalkingAppLinkInterface listener) {
        openTalkingAppLinkListener = listener;
    }

    public static void openItemThroughLink(String itemId) {
        if (openItemThroughLinkListener != null) {
            openItemThroughLinkListener.openItemThroughLink(itemId);
        }
    }

    public static void openTalkingAppLink(String linkName) {
        if (openTalkingAppLinkListener != null) {
            openTalkingAppLinkListener.openTalkingAppLink(linkName);
        }
    }

    public static void setFrontCamera(boolean b) {
    }

    public static String getPackageName() {
        return packageName;
    }

    // marker file on external storage that switches requests to the development backend
    public static File getDevelFile() {
        // Path is external storage plus Android/<packageName>.devel and is checked on each URL
        // build; with packageName unset the name becomes null.devel.
        return new File(Environment.getExternalStorageDirectory(), "Android/" + packageName + ".devel");
    }

    public static void flurryEnabled(boolean b) {
        flurryEnabled = b;
    }

    /**
     * Short label of the two downloaded zips, each cut to 8 characters; the video gallery value
     * drops .zip and defaults to none, e.g. "nc = 12345678, vg = none".
     */
    public static String getDebugInfo(Activity activity) {
        String ncVersion = SoftNewsManager.getDownloadedZipName(activity);
        SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
        String vgVersion = prefs.getString("videoGalleryLastExtractedZip", "none").replace(".zip", "");
        if (ncVersion.length() > 8) {
            ncVersion = ncVersion.substring(0, 8);
        }
        if (vgVersion.length() > 8) {
            vgVersion = vgVersion.substring(0, 8);
        }
        return "nc = " + ncVersion + ", vg = " + vgVersion;
    }

    /**
     * Reads a separate preferences file; only the stored value 1 counts as confirmed, and a
     * missing or any other value gives false.
     */
    public static boolean isAgeGateConfirmed(Context context) {
        int ageGateResponse = context.getSharedPreferences("com.ixtenix.agegate", 0).getInt("ageGateResponse", 0);
        return ageGateResponse == 1;
    }

    public static void setPlv(String newPlv) {
        plv = newPlv;
    }

    public static void setiBAD(boolean iBadEnabled) {
        iBad = iBadEnabled;
    }

    public static void setCustomGridParams(String newCustomGridParams) {
        customGridParams = newCustomGridParams;
    }
}

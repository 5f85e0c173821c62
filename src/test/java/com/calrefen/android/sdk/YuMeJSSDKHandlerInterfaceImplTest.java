/*
 * Robolectric tests drive an SdkHost's JS SDK handler against a local loopback server. The handler
 * fetches the SDK's script and page files, stores them with their versions, loads a rewritten page
 * into a web view and then trades calls with it. Calls from native to page are read back as the
 * shadow web view's last evaluated JavaScript, and calls from page to native go through the bridge
 * object the page registers. Host callbacks become strings in reports, which both the assertions
 * and the wait helper read.
 */
package com.calrefen.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.ixtenix.funnetworks.LoopbackBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class YuMeJSSDKHandlerInterfaceImplTest {
    /**
     * Its closing body tag is where the handler inserts the util script, and the first test checks
     * the rewritten text around it.
     */
    private static final String INDEX = "<html><body>\n<p>sdk</p>\n</body>\n</html>\n";

    /**
     * The server's answer thread reads this as well as the test thread, so a copy-on-write list is
     * used.
     */
    private final List<String> reports = new CopyOnWriteArrayList<String>();
    /**
     * Volatile because the server thread reads it when answering; a test sets it before starting
     * the fetch.
     */
    private volatile int status = 200;
    private LoopbackBackend server;
    private Activity activity;
    private SdkHost host;
    private YuMeAdParams params;

    @Before
    public void setUp() throws IOException {
        server = new LoopbackBackend();
        server.on("/jssdk/", new LoopbackBackend.Answer() {
            @Override
            public Object[] answer(LoopbackBackend.Request request) {
                // Any non-200 status sends an empty body; otherwise index.html gets INDEX and
                // every other file gets a line comment holding its own path, e.g. lib.js yields
                // "// /jssdk/lib.js", so each stored file shows which request filled it.
                return new Object[] {status, status != 200 ? "" : request.uri.endsWith("index.html") ? INDEX : "// " + request.uri};
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        params = new YuMeAdParams();
        params.domainId = "domain1";
        params.adServerUrl = server.url("/ads");
        params.videoAdFormatsPriorityList = Arrays.asList(YuMeVideoAdFormat.VIDEO_MP4, YuMeVideoAdFormat.VIDEO_HLS);
        // Each callback becomes one line in reports, e.g. onAdEvent(PREROLL, AD_PLAYING, NONE)
        // becomes "PREROLL AD_PLAYING NONE".
        host = new SdkHost(activity, server.url("/jssdk"), params) {
            @Override
            void onAdEvent(YuMeAdBlockType adBlockType, YuMeAdEvent adEvent, YuMeAdStatus adStatus) {
                reports.add(adBlockType + " " + adEvent + " " + adStatus);
            }

            @Override
            void onInitCompleted(boolean result, String message) {
                reports.add("init " + result + " " + message);
            }

            @Override
            void onShowAdCompleted(boolean result, String message) {
                reports.add("show " + result + " " + message);
            }
        };
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Versions 3 and 7 are the ones the stored-version tests put in preferences to match; the
     * timeout test passes 1 and the others pass 0.
     */
    private JsSdkResources resources(int timeoutSeconds) {
        JsSdkResources resources = new JsSdkResources();
        resources.mainPageVersion = "3";
        resources.sdkVersion = "7";
        resources.jsSdkLibUrls = Collections.singletonList("lib.js");
        resources.jsSdkPages = Collections.singletonList("index.html");
        resources.jsSdkUtils = Collections.singletonList("util.js");
        resources.timeoutPeriod = timeoutSeconds;
        return resources;
    }

    private File jsSdkDir() {
        return new File(activity.getFilesDir(), "yume_jssdk");
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("YuMeJSSDKPreferences", 0);
    }

    /** Runs main-thread work until the page's web view exists or the host has heard of a failure. */
    private ShadowWebView awaitPage() throws InterruptedException {
        // At most 300 rounds of 30 ms, about 9 seconds; each round idles the main looper so posted
        // handler work runs, and the loop stops early once the web view exists or any callback is
        // recorded.
        for (int i = 0; i < 300 && host.jsSdkHandler.webViewHandler == null && reports.isEmpty(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null means a failure was reported, or the wait ran out, before any web view was made.
        return host.jsSdkHandler.webViewHandler == null ? null : shadowOf(host.jsSdkHandler.webViewHandler);
    }

    private void fromJs(ShadowWebView page, String name, String... args) {
        ((YuMeJSSDKBridgeHandler) page.getJavascriptInterface("YuMeNL")).call(name, new JSONArray(Arrays.asList(args)).toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchesTheJsSdkInitsItAndPassesAnAdRequestAndItsEvents() throws Exception {
        assertTrue(host.jsSdkHandler.YuMeJSSDKHandler_GetJSSDKResources(resources(0)));
        ShadowWebView page = awaitPage();

        // The three files are fetched in the order libs, pages, utils, all under /jssdk/.
        assertEquals(Arrays.asList("/jssdk/lib.js", "/jssdk/index.html", "/jssdk/util.js"),
                server.requestsTo("/jssdk/").stream().map(request -> request.uri).collect(Collectors.toList()));
        assertEquals("// /jssdk/lib.js", new String(Files.readAllBytes(new File(jsSdkDir(), "lib.js").toPath()), StandardCharsets.UTF_8));
        assertEquals("3", prefs().getString("mainPageVersion", null));
        assertEquals("7", prefs().getString("sdkVersion", null));
        String pageUrl = "file://" + jsSdkDir().getPath() + "/modified.html";
        assertEquals(pageUrl, page.getLastLoadedUrl());
        String modified = new String(Files.readAllBytes(new File(jsSdkDir(), "modified.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(modified, modified.contains("<p>sdk</p>\n<script type=\"text/javascript\" src=file://" + jsSdkDir().getPath() + "/util.js></script> </body>\n</html>"));

        fromJs(page, "JSSDKPageLoaded");
        String init = page.getLastEvaluatedJavascript();
        assertTrue(init, init.startsWith("YuMeJSSDK_Init(\""));
        // Wrapping the call's single quoted argument in brackets makes it a JSON array, so
        // getString(0) undoes the string escaping and yields the JSON object the handler sent.
        JSONObject sent = new JSONObject(new JSONArray("[" + init.substring("YuMeJSSDK_Init(".length(), init.length() - 1) + "]").getString(0));
        assertEquals("domain1", sent.getJSONObject("ad_params").getString("ad_domain"));
        assertEquals("7", sent.getJSONObject("native2js_custom_params").getString("js_sdk_version"));

        // ShowAd posts its call to the page, so the looper is idled before reading it; the first
        // argument is an empty string and the second is the ad params JSON.
        assertTrue(host.jsSdkHandler.YuMeJSSDKHandler_ShowAd("preroll", params));
        shadowOf(Looper.getMainLooper()).idle();
        String show = page.getLastEvaluatedJavascript();
        assertTrue(show, show.startsWith("YuMeJSSDK_ShowAd(\"\",\"{"));
        assertTrue(show, show.contains("domain1") && show.contains("preroll"));

        // No init entry is expected, so neither the fetch nor JSSDKPageLoaded called
        // onInitCompleted; an empty status maps to NONE, and lower-case names come back as enum
        // constants, e.g. ad_playing as AD_PLAYING.
        fromJs(page, "NotifyOperationStatus", "show_ad", "success", "shown");
        fromJs(page, "NotifyEvent", "preroll", "ad_playing", "");
        fromJs(page, "NotifyEvent", "midroll", "ad_completed", "playback_success");
        assertEquals(Arrays.asList("show true shown", "PREROLL AD_PLAYING NONE", "MIDROLL AD_COMPLETED PLAYBACK_SUCCESS"), reports);
    }

    @Test
    public void storedVersionsLoadThePageWithoutFetching() throws Exception {
        jsSdkDir().mkdirs();
        Files.write(new File(jsSdkDir(), "index.html").toPath(), INDEX.getBytes(StandardCharsets.UTF_8));
        prefs().edit().putString("mainPageVersion", "3").putString("sdkVersion", "7").commit();

        assertTrue(host.jsSdkHandler.YuMeJSSDKHandler_GetJSSDKResources(resources(0)));
        ShadowWebView page = awaitPage();

        assertTrue(server.requestsTo("/jssdk/").isEmpty());
        assertEquals("file://" + jsSdkDir().getPath() + "/modified.html", page.getLastLoadedUrl());
    }

    @Test
    public void aMissingStoredPageEndsInit() throws Exception {
        // The versions match, so nothing is fetched, but index.html was never written, so building
        // the page fails.
        prefs().edit().putString("mainPageVersion", "3").putString("sdkVersion", "7").commit();

        assertTrue(host.jsSdkHandler.YuMeJSSDKHandler_GetJSSDKResources(resources(0)));
        awaitPage();

        assertEquals(Collections.singletonList("init false JS SDK Page Load Failed..."), reports);
        assertEquals(null, host.jsSdkHandler.webViewHandler);
    }

    @Test
    public void aFailedFetchEndsInitAndKeepsTheOldVersions() throws Exception {
        status = 404;
        assertTrue(host.jsSdkHandler.YuMeJSSDKHandler_GetJSSDKResources(resources(0)));
        awaitPage();

        assertEquals(Collections.singletonList("init false JS SDK Resources Fetching Failed, Abort Downloads..."), reports);
        // The versions are not stored after the failed fetch.
        assertFalse(prefs().contains("sdkVersion"));
        assertEquals(null, host.jsSdkHandler.webViewHandler);
    }

    @Test
    public void aFetchThatOutlastsTheTimeoutEndsInit() throws Exception {
        server.on("/jssdk/slow.js", new LoopbackBackend.Answer() {
            @Override
            public Object[] answer(LoopbackBackend.Request request) throws InterruptedException {
                // answers only once the host has heard the end of init
                for (int i = 0; i < 300 && reports.isEmpty(); i++) {
                    Thread.sleep(30);
                }
                return new Object[] {200, ""};
            }
        });
        // A one-second timeout against a file whose answer waits up to about 9 seconds for a
        // report, so the timer must fire first.
        JsSdkResources resources = resources(1);
        resources.jsSdkLibUrls = Collections.singletonList("slow.js");
        assertTrue(host.jsSdkHandler.YuMeJSSDKHandler_GetJSSDKResources(resources));
        awaitPage();

        assertEquals(Collections.singletonList("init false JS SDK Resources Fetching Timeout Timer Expired."), reports);
        assertEquals(null, host.jsSdkHandler.webViewHandler);
    }

    @Test
    public void adParamsSentToTheJsSdkReadBackTheSame() throws Exception {
        assertTrue(host.jsSdkHandler.YuMeJSSDKHandler_GetJSSDKResources(resources(0)));
        ShadowWebView page = awaitPage();
        params.eSdkUsageMode = YuMeSdkUsageMode.PREFETCH_MODE;
        params.ePlayType = YuMePlayType.AUTO_PLAY;
        params.eStorageMode = YuMeStorageMode.INTERNAL_STORAGE;
        params.eAdBlockType = YuMeAdBlockType.MIDROLL;
        // The enum fields set on params go to the page as JSON, and that same JSON is then fed
        // back through NotifyAdParams.
        host.jsSdkHandler.YuMeJSSDKHandler_ModifyAdParams(params);
        shadowOf(Looper.getMainLooper()).idle();
        String modify = page.getLastEvaluatedJavascript();
        String json = new JSONArray("[" + modify.substring("YuMeJSSDK_ModifyAdParams(".length(), modify.length() - 1) + "]").getString(0);

        YuMeAdParams stored = new YuMeAdParams();
        // Notified params land in the object set on the host, so a fresh object proves every field
        // came from the JSON.
        host.setAdParams(stored);
        fromJs(page, "NotifyAdParams", json);

        assertEquals(YuMeSdkUsageMode.PREFETCH_MODE, stored.eSdkUsageMode);
        assertEquals(YuMeAdBlockType.MIDROLL, stored.eAdBlockType);
        assertEquals(YuMePlayType.AUTO_PLAY, stored.ePlayType);
        assertEquals(YuMeStorageMode.INTERNAL_STORAGE, stored.eStorageMode);
        assertEquals(Arrays.asList(YuMeVideoAdFormat.VIDEO_MP4, YuMeVideoAdFormat.VIDEO_HLS), stored.videoAdFormatsPriorityList);
        assertEquals("domain1", stored.domainId);
        assertEquals(YuMeDownloadStatus.NONE, host.jsSdkHandler.YuMeJSSDKHandler_GetDownloadStatus());

        fromJs(page, "SetDownloadStatus", "downloads_paused");
        assertEquals(YuMeDownloadStatus.DOWNLOADS_PAUSED, host.jsSdkHandler.YuMeJSSDKHandler_GetDownloadStatus());
    }

    @Test
    public void theJsSdkSetsTheOrientationAndAdAvailability() throws Exception {
        assertTrue(host.jsSdkHandler.YuMeJSSDKHandler_GetJSSDKResources(resources(0)));
        ShadowWebView page = awaitPage();
        fromJs(page, "SetAdOrientation", "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // An unknown orientation name resets the request to unspecified rather than keeping
        // landscape.
        fromJs(page, "SetAdOrientation", "sideways");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        fromJs(page, "SetAdAvailabilityStatus", "true");
        // After "true", the unknown value "maybe" still leaves the handler reporting an ad as
        // available.
        fromJs(page, "SetAdAvailabilityStatus", "maybe");
        // IsAdAvailable also posts a YuMeJSSDK_IsAdAvailable() call to the page, which shows up
        // once the looper is idled.
        assertTrue(host.jsSdkHandler.YuMeJSSDKHandler_IsAdAvailable());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("YuMeJSSDK_IsAdAvailable()", page.getLastEvaluatedJavascript());
    }
}

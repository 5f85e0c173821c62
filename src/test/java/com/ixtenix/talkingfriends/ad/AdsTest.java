/*
 * Tests banners, interstitials and S2S ads end to end. Each test builds an AdHost over grid JSON,
 * points providers at a LoopbackBackend, and waits with waitUntil for background work. Results are
 * checked through the views, the host's reports, stored files and the requests the server saw. The
 * S2S tests play the template script's side through the reflective bridge helpers, because
 * Robolectric's web view runs no script.
 */
package com.ixtenix.talkingfriends.ad;

import static com.ixtenix.funnetworks.LoopbackBackend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.LoopbackBackend;
import com.ixtenix.funnetworks.util.Util;

import o7.org.nexage.sourcekit.vast.VASTPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private LoopbackBackend server;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The views under the group with the text, anywhere below it. */
    private static List<TextView> textViews(View v, String text, List<TextView> found) {
        // The view itself is checked before its children, so the given root can be in the result;
        // matching is by substring, not equality.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            found.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                textViews(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
        // The same list is filled through the whole recursion and returned, so callers pass a new
        // list for each search.
        return found;
    }

    /**
     * Banners go down the grid's list until one fills: the house ad asks its server (which has no
     * ad), the 13+ AdX position is skipped before the age gate, and AdMob's banner is shown.
     */
    @Test
    public void bannerFallsThroughTheGridOrder() throws Exception {
        server.on("/ad", 200, "{\"code\":\"no ad\"}");
        // The first grid entry joins the house provider constant and the server URL with a colon,
        // so the house ad asks this server. The server answers "no ad", which sends the banner on
        // to the next entries.
        final AdHost host = new AdHost("{\"adProviderPriority\":[\"" + BaseAdManager.AD_PROVIDER_OUTFIT7 + ":" + server.url("/ad")
                + "\",\"adx-13plus\",\"adMob\"],\"adLabel\":false}", null);
        final ViewGroup banners = (ViewGroup) host.activity.findViewById(R.id.activead);
        // onResume comes before showAds so the manager is running when the ads are asked for.
        host.adManager.onResume();
        host.adManager.showAds();
        try {
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    // The AdMob banner is recognised by a text view containing its licence key,
                    // and only a visible one ends the wait.
                    for (TextView v : textViews(banners, AdParams.AdMob.licenceKey, new ArrayList<TextView>())) {
                        if (v.isShown()) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            LoopbackBackend.Request asked = server.requestsTo("/ad").get(0);
            assertEquals("POST", asked.method);
            assertTrue(asked.body.startsWith("ia="));
            // The house ad request must carry a 320x50 size in its URI and a body starting with
            // ia=.
            assertTrue(asked.uri, asked.uri.contains("w=320&h=50"));
            // No view carries the 13+ banner ID, so that position was skipped and not filled.
            assertTrue(textViews(banners, AdParams.AdMob.adXBannerId13Plus, new ArrayList<TextView>()).isEmpty());
        } finally {
            // Ads are hidden and the manager paused even when an assertion fails, so no refresh
            // runs after the server is stopped in tearDown.
            host.adManager.hideAds();
            host.adManager.onPause();
        }
    }

    /**
     * The periodic list replaces the grid's when it is newer; the no-interstitial entry fails and
     * AdMob's loads.
     */
    @Test
    public void interstitialFromThePeriodicList() throws Exception {
        // Passing a periodic list makes AdHost date it newer than the grid, so the periodic
        // providers are used instead of the grid's single one. A first-interstitial delay of 0
        // lets fetchAd start at once.
        final AdHost host = new AdHost("{\"fullPageAdProviders\":[\"facebook\"],"
                + "\"ad\":{\"adDelayFirstInterstitialCallSec\":0}}",
                "{\"fullPageAdProviders\":[\"NoInterstitial\",\"admob\"]}");
        assertTrue(host.adManager.canShowFullPageAd());
        host.interstitial.onResume(host.activity);
        host.interstitial.fetchAd();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return host.reported("interstitialLoaded");
            }
        });
        // The stored list of tried providers must name both the failing NoInterstitialAds and
        // AdmobInterstitial, with AdmobInterstitial the one kept.
        String tried = Util.readData(host.activity, "interstitial.lastAdProviders");
        assertTrue(tried, tried.contains("NoInterstitialAds") && tried.contains("AdmobInterstitial"));
        assertEquals("AdmobInterstitial", host.interstitial.getCurrAdProvider().getName());
    }

    /**
     * An S2S interstitial: its template is downloaded once (gzipped) into the templates folder and
     * run with the bridge; the script's HTTP get comes back as status, headers and content and
     * calls the script's next step; the stored markup shows, firing the beacon and impression URLs.
     */
    @Test
    public void s2sInterstitialRunsItsTemplateThroughTheBridge() throws Exception {
        server.on("/t/", 200, LoopbackBackend.gzip("<script>o7s2s.storeAd('x');</script>"));
        server.on("/bid", 200, "{\"creative\":\"<b>ad</b>\"}");
        server.on("/beacon", 200, "");
        server.on("/imp", 200, "");
        // The entry s2s:smaato:12:{"zone":7} (escaped twice, once for Java and once for JSON)
        // turns into the template request setup.interstitial-smaato.12.html.gz under the /t/
        // prefix. The file is stored unzipped under the same name without .gz, and getParams
        // returns {"zone":7}.
        final AdHost host = new AdHost("{\"fullPageAdProviders\":[\"s2s:smaato:12:{\\\"zone\\\":7}\"],"
                + "\"ad\":{\"adDelayFirstInterstitialCallSec\":0,\"s2sTemplateURLs\":[\"" + server.url("/t/") + "\"]}}", null);
        host.interstitial.onResume(host.activity);
        host.interstitial.fetchAd();
        S2SProtocol.JSInterface script = AdHost.bridge();
        assertEquals("/t/setup.interstitial-smaato.12.html.gz", server.requestsTo("/t/").get(0).uri);
        assertTrue(new File(S2STemplate.getTemplatesDir(), "setup.interstitial-smaato.12.html").isFile());
        assertEquals("{\"zone\":7}", script.getParams());

        // The script's HTTP get names its next step, "next". The test takes completion as the web
        // view loading javascript:next();.
        script.get(server.url("/bid"), "next");
        final WebView webView = script.wv;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "javascript:next();".equals(shadowOf(webView).getLastLoadedUrl());
            }
        });
        // getResult hands back the reply one piece per call: the status line, then the headers
        // (only checked as non-null), then the body, and null once all three have been read.
        assertEquals("HTTP/1.1 200 OK", script.getResult());
        assertNotNull(script.getResult());
        assertEquals("{\"creative\":\"<b>ad</b>\"}", script.getResult());
        assertNull(script.getResult());

        AdHost.call(script, "setBeacon", server.url("/beacon"));
        script.setImpressionTrackers(new String[] {server.url("/imp")});
        script.storeAd("<b>ad</b>");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return host.reported("interstitialLoaded");
            }
        });
        // Showing the ad must hit the beacon and impression URLs once each, and the host must have
        // been told to pause softly by then.
        assertTrue(host.interstitial.showAd());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.requestsTo("/beacon").size() == 1 && server.requestsTo("/imp").size() == 1;
            }
        });
        assertTrue(host.reported("softPause"));
    }

    /** S2S video: the template hands over VAST; an ad with a playable media file is ready, one without is not. */
    @Test
    public void s2sVideoIsReadyOnlyWithAPlayableMediaFile() throws Exception {
        server.on("/t/", 200, LoopbackBackend.gzip("<script>o7s2s.setupVast(o7s2s.getParams());</script>"));
        // The template would call setupVast with its params. Here the test makes that call itself,
        // with the provider params "{ }". The video callback asks for 320x480 and at most 30
        // seconds.
        final AdHost host = new AdHost("{\"vastAdProviders\":[\"s2s:tremor:4:{ }\"],"
                + "\"ad\":{\"s2sTemplateURLs\":[\"" + server.url("/t/") + "\"]}}", null);
        S2SVideoManager videos = new S2SVideoManager(new S2SVideoManager.Callback() {
            public Context getContext() { return host.activity; }
            public int getAdWidth() { return 320; }
            public int getAdHeight() { return 480; }
            public int getMaxDuration() { return 30; }
            public boolean isInDebugMode() { return false; }
            public SharedPreferences getPreferences() { return host.getPreferences(); }
        });
        String vast = "<VAST version=\"2.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile type=\"video/mp4\" delivery=\"progressive\"><![CDATA[" + server.url("/clip.mp4")
                + "]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        // A VAST with one progressive mp4 media file gives a player. An InLine ad with no
        // creatives gives null.
        assertNotNull(fetchVideo(videos, vast));
        assertNull(fetchVideo(videos, "<VAST version=\"2.0\"><Ad><InLine></InLine></Ad></VAST>"));
    }

    private static VASTPlayer fetchVideo(S2SVideoManager videos, String vast) throws Exception {
        // fetchAd is called before bridge(), because the bridge appears only once the fetch has
        // loaded its template. bridge() then waits for it.
        final Future<VASTPlayer> player = videos.fetchAd();
        // The test plays the script by passing the VAST text to the bridge's setupVast.
        AdHost.call(AdHost.bridge(), "setupVast", vast);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return player.isDone();
            }
        });
        return player.get();
    }
}

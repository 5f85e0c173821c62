package com.ixtenix.unity.ads;

import static com.ixtenix.funnetworks.LoopbackBackend.gzip;
import static com.ixtenix.funnetworks.LoopbackBackend.waitUntil;
import static com.ixtenix.talkingfriends.ad.AdHost.bridge;
import static com.ixtenix.talkingfriends.ad.AdHost.call;
import static com.ixtenix.unity.GameMessages.allTo;
import static com.ixtenix.unity.GameMessages.lastTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.LoopbackBackend;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.S2SProtocol;
import com.ixtenix.talkingfriends.ad.custom.O7AdView;
import com.ixtenix.talkingfriends.ad.video.O7VideoAdActivity;
import com.ixtenix.funnetworks.o7interstitial.O7InterstitialViewHelper;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.unity.GameMessages;
import com.ixtenix.unity.R;
import com.ixtenix.unity.SoftViewHandler;
import com.ixtenix.unity.activity.Preferences;
import com.ixtenix.unity.UnityHelper;
import com.unity3d.player.UnityPlayer;
import com.welrenex.AdServer;
import com.welrenex.android.resource.id.IDs;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The game's ad calls through the real start, on a grid from a loopback server. The banner loop
 * runs on one static thread per sandbox and never ends, so this class has a sandbox of its own
 * (native graphics) and its banner test runs first (the methods run in name order).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UnityAdManagerTest.LoadedWebView.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnityAdManagerTest {
    private static final String GAME = UnityHelper.DEFAULT_GAME_OBJECT;

    /** Robolectric's web view stays at 0% progress; this one is at 100% once given a page, as a loaded one is. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return getLastLoadData() == null && getLastLoadedUrl() == null ? 0 : 100;
        }
    }

    private LoopbackBackend server;
    private UnityHelper app;
    private UnityAdManager ads;
    private int from;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The start with the grid reply; the game's ad object once the grid is stored. */
    private void start(String grid) throws Exception {
        server.on("/grid/", 200, grid);
        app = server.startApp();
        online(true);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Util.fileExists(app, "jsonResponse");
            }
        });
        ads = app.getAdManager();
        from = UnityPlayer.getMessages().size();
    }

    /** On wifi (a fast connection) or offline. */
    private void online(boolean online) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)
                : null);
    }

    private void waitForMessage(final String method) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return lastTo(GAME, method, from) != null;
            }
        });
    }

    private static <T extends View> List<T> shown(View v, Class<T> type, String text, List<T> found) {
        if (type.isInstance(v) && v.isShown()
                && (text == null || ((TextView) v).getText().toString().contains(text))) {
            found.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                shown(((ViewGroup) v).getChildAt(i), type, text, found);
            }
        }
        return found;
    }

    /** The video screen's button placed by that rule. */
    private static ImageView button(List<ImageView> buttons, int rule) {
        for (ImageView b : buttons) {
            if (b.getLayoutParams() instanceof RelativeLayout.LayoutParams
                    && ((RelativeLayout.LayoutParams) b.getLayoutParams()).getRule(rule) != 0) {
                return b;
            }
        }
        return null;
    }

    /**
     * Banners go down the grid's list: the S2S banner's template runs with its bridge (its script
     * fails), the house ad asks its server (no ad there), and AdMob's shows; the game hears the
     * debug mode and the banner's height. Offline, the bundled banner shows, and its press reaches
     * the game. Back online, the house ad's server has an ad: its banner slides in, and a tap opens
     * its link and asks for the next ad at once.
     */
    @Test
    public void bannersFollowTheGridAndGoOfflineWithTheDevice() throws Exception {
        final String[] houseAd = {"{\"code\":\"no ad\"}"};
        server.on("/ad", new LoopbackBackend.Answer() {
            public Object[] answer(LoopbackBackend.Request request) {
                return new Object[] {200, houseAd[0]};
            }
        });
        server.on("/t/", 200, gzip("<script>o7s2s.fail();</script>"));
        start("{\"adProviderPriority\":[\"s2s:smaato:12:{ }\",\"" + BaseAdManager.AD_PROVIDER_OUTFIT7 + ":" + server.url("/ad") + "\",\"adMob\"],"
                + "\"adLabel\":false,\"ad\":{\"s2sTemplateURLs\":[\"" + server.url("/t/") + "\"]}}");
        ads.setAdTrackingDisabled(true);
        assertTrue(AdManager.isAdTrackingDisabled());
        ads.setAdsEnabled(true);
        ads.setBannerAdVisible(true);
        bridge().fail();
        assertEquals("/t/setup.banner-smaato.12.html.gz", server.requestsTo("/t/").get(0).uri);
        final ViewGroup banners = (ViewGroup) app.findViewById(R.id.activead);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !shown(banners, TextView.class, AdParams.AdMob.licenceKey, new ArrayList<TextView>()).isEmpty();
            }
        });
        LoopbackBackend.Request asked = server.requestsTo("/ad").get(0);
        assertEquals("POST", asked.method);
        assertTrue(asked.body.startsWith("ia="));
        assertEquals("false", lastTo(GAME, "_AdsDebugMode", from));
        assertEquals(Math.round(50 * app.getResources().getDisplayMetrics().density),
                Integer.parseInt(lastTo(GAME, "_SetBannerAdHeight", from)));

        online(false);
        ads.setBannerAdVisible(false);
        ads.setBannerAdVisible(true);
        final List<ImageView> offline = new ArrayList<ImageView>();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                offline.clear();
                for (ImageView v : shown(banners, ImageView.class, null, new ArrayList<ImageView>())) {
                    if (v.hasOnClickListeners()) {
                        offline.add(v);
                    }
                }
                return !offline.isEmpty();
            }
        });
        offline.get(0).performClick();
        waitForMessage("_OnOfflineBannerAdPress");

        houseAd[0] = "{\"ad\":{\"actionURL\":\"http://go.example/house\",\"imageURL\":\"" + server.url("/banner.png")
                + "\"}}";
        online(true);
        bridge().fail();
        final O7AdView[] house = new O7AdView[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                WebView page = adPage(banners, server.url("/banner.png"));
                Rect onScreen = new Rect();
                // in place: all of it on screen
                if (page != null && ((View) page.getParent()).getGlobalVisibleRect(onScreen)
                        && onScreen.height() == ((View) page.getParent()).getHeight()) {
                    house[0] = (O7AdView) page.getParent();
                }
                return house[0] != null;
            }
        });
        O7AdView banner = house[0];
        LoopbackBackend.tap(banner, banner.getWidth() / 2f, banner.getHeight() / 2f);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://go.example/house", opened.getDataString());
        // the tap asks for the next ad at once
        bridge().fail();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.requestsTo("/ad").size() == 3;
            }
        });
    }

    /** The shown web view in that view whose page shows the picture; null when none. */
    private static WebView adPage(ViewGroup in, String picture) {
        for (WebView page : shown(in, WebView.class, null, new ArrayList<WebView>())) {
            if (shadowOf(page).getLastLoadData() != null && shadowOf(page).getLastLoadData().data.contains(picture)) {
                return page;
            }
        }
        return null;
    }

    private void enableAds() throws Exception {
        ads.setAdsEnabled(true);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ads.isAdsEnabled();
            }
        });
    }

    /**
     * Interstitials: fetched, ready and shown over the paused game (the banner goes meanwhile);
     * right after it, no next one is loaded yet, and the game hears that none shows.
     */
    @Test
    public void interstitialsShowOverThePausedGameThenTheNextIsNotReadyAtOnce() throws Exception {
        start("{\"fullPageAdProviders\":[\"admob\"],"
                + "\"ad\":{\"adDelayFirstInterstitialCallSec\":0}}");
        enableAds();
        ads.setBannerAdVisible(true);
        ads.fetchInterstitial();
        waitForMessage("_SetInterstitialAdReady");
        assertEquals("true", lastTo(GAME, "_SetInterstitialAdReady", from));

        final View banner = app.findViewById(R.id.adLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        ads.startShowingInterstitialAd();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && banner.getVisibility() != View.VISIBLE;
            }
        });
        Dialog shown = ShadowDialog.getLatestDialog();
        shown(shown.getWindow().getDecorView(), TextView.class, "Close", new ArrayList<TextView>()).get(0).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return banner.getVisibility() == View.VISIBLE;
            }
        });
        assertFalse(shown.isShowing());

        ads.fetchInterstitial();
        ads.startShowingInterstitialAd();
        waitForMessage("_NativeDialogCancelled");
    }

    /**
     * Clips: the grid's VAST list runs the network's template, whose VAST makes a clip available;
     * shown, it plays in the video ad screen (impression and start tracked), which the script
     * drives: mute, replay, close. A watched clip's points reach the game once the screen has gone.
     */
    @Test
    public void clipsPlayInTheVideoAdScreenAndGivePoints() throws Exception {
        server.on("/t/", 200, gzip("<script>o7s2s.setupVast(vast);</script>"));
        server.on("/track/", 200, "");
        start("{\"vastAdProviders\":[\"s2s:tremor:4:{ }\"],\"ad\":{\"s2sTemplateURLs\":[\"" + server.url("/t/")
                + "\"]}}");
        enableAds();
        ads.startLoadingVideoClip();
        S2SProtocol.JSInterface script = bridge();
        assertEquals("/t/setup.video-tremor.4.html.gz", server.requestsTo("/t/").get(0).uri);
        String media = server.url("/clip.mp4");
        call(script, "setupVast", "<VAST version=\"2.0\"><Ad><InLine><Impression>" + server.url("/track/imp")
                + "</Impression><Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"start\">" + server.url("/track/start") + "</Tracking>"
                + "<Tracking event=\"close\">" + server.url("/track/close") + "</Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile type=\"video/mp4\">" + media + "</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>");
        waitForMessage("_SetVideoClipAvailable");
        assertEquals("{\"amount\":1,\"canGiveOnlyGC\":true}", lastTo(GAME, "_SetVideoClipAvailable", from));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(android.media.MediaPlayer mp, ShadowMediaPlayer shadow) {
                player[0] = shadow;
            }
        });
        ads.startShowingVideoClip();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(O7VideoAdActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<O7VideoAdActivity> screen = Robolectric.buildActivity(O7VideoAdActivity.class, intent)
                .setup().windowFocusChanged(true);
        SurfaceView surface = shown(screen.get().getWindow().getDecorView(), SurfaceView.class, null,
                new ArrayList<SurfaceView>()).get(0);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return server.requestsTo("/track/start").size() == 1 && server.requestsTo("/track/imp").size() == 1;
            }
        });

        call(script, "enableMuteButton");
        call(script, "enableReplayButton");
        call(script, "enableCloseButton");
        shadowOf(Looper.getMainLooper()).idle();
        List<ImageView> buttons = shown(screen.get().getWindow().getDecorView(), ImageView.class, null,
                new ArrayList<ImageView>());
        // the mute button (bottom left) mutes the player; replay (top left) tells the script
        button(buttons, RelativeLayout.ALIGN_PARENT_BOTTOM).performClick();
        assertEquals(0f, player[0].getLeftVolume(), 0f);
        buttons.remove(button(buttons, RelativeLayout.ALIGN_PARENT_BOTTOM));
        button(buttons, RelativeLayout.ALIGN_PARENT_LEFT).performClick();
        Field wv = S2SProtocol.JSInterface.class.getDeclaredField("wv");
        wv.setAccessible(true);
        WebView page = (WebView) wv.get(script);
        boolean replayed = false;
        for (int n = 0; n < 50 && !replayed; n++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            replayed = "javascript:replay();".equals(shadowOf(page).getLastLoadedUrl());
        }
        assertTrue(replayed);

        call(script, "clipCompleted");
        button(buttons, RelativeLayout.ALIGN_PARENT_RIGHT).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        waitForMessage("_OnVideoClipCompletion");
        assertEquals("{\"s2s:tremor\":1}", lastTo(GAME, "_OnVideoClipCompletion", from));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.requestsTo("/track/close").size() == 1;
            }
        });
    }

    /**
     * The postitial service's one ad source, with the limits and source attributes given, answered by ads. The
     * schema cache lasts as long as the process, so the schema is named after this server.
     */
    private void startWithPostitialSource(AdServer ads, String limits, String source) throws Exception {
        ads.proxy();
        ads.answer("/e.asmx", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><Result>"
                + "<r s=\"0\" i=\"1\" m=\"ok\" pcfv=\"1\" e=\"true\"" + limits + "><t st=\"1\" pa=\"4\" p=\"1\" atp=\"8\" tr=\"2\""
                + source + " ac=\"DEFAULT_SCHEMA=postitial-" + URI.create(ads.url("/")).getPort() + "!!!" + ads.url("/schema") + "!!!1\"/></r></Result></soap:Body></soap:Envelope>");
        ads.answer("/", "203.0.113.7");
        ads.answer("/schema", "{\"8\":{\"request-engine\":1,\"render-engine\":1,\"request\":{\"url\":\"" + ads.url("/ad")
                + "\",\"body\":\"\",\"method\":\"GET\",\"headers\":[],\"properties\":[[\"IDENTIFIERS\","
                + "\"AD_URL=url=([^ ]+)<-!->IMP_URL=imp=([^ ]+)\"]]}}}");
        ads.answer("/ad", "url=http://ads.example/page imp=" + ads.url("/imp"));
        // the grid allows a postitial at any time, on any connection
        start("{\"postitialIntervalSeconds\":0,\"dontShowFullPageAdsOnSlowConnection\":false}");
        enableAds();
    }

    /**
     * Postitials, set up by the game's enabling of ads: the postitial service (reached as the HTTP
     * proxy), the ad source's schema and the ad server are a loopback server. The game hears that
     * one is ready; the return from the home screen shows it, after which none is ready.
     */
    @Test
    public void postitialsAreReadyThenShownOnTheReturnHome() throws Exception {
        AdServer ads = new AdServer();
        try {
            startWithPostitialSource(ads, "", "");
            waitForMessage("_SetPostitialAdReady");
            assertEquals("true", lastTo(GAME, "_SetPostitialAdReady", from));
            assertTrue(this.ads.isPostitialReady());
            assertEquals(1, ads.count("POST http://pssvc.service.example/e.asmx"));

            server.controller.pause().resume();
            ViewGroup holder = app.findViewById(IDs.holder);
            assertEquals("http://ads.example/page", shadowOf((WebView) holder.getChildAt(0)).getLastLoadedUrl());
            assertTrue(app.getSharedPreferences("com.ixtenix.postitials", Context.MODE_PRIVATE).getLong("lastPostitialShown", 0) > 0);
            assertFalse(this.ads.isPostitialReady());
            // not set to be Android compliant: the game quits by itself
            assertFalse(this.ads.quitWithPostitial());
        } finally {
            ads.stop();
        }
    }

    /**
     * A source that its first percentage turns away (fp 0) leaves a skipped load: no ad, so the
     * game isn't told of one, and a return home shows nothing, doesn't fail and starts the next
     * load. That one (sp 100) has the ad, which a later return shows.
     */
    @Test
    public void postitialSkippedByItsFirstPercentageLeavesTheAdToTheNextLoad() throws Exception {
        AdServer ads = new AdServer();
        try {
            startWithPostitialSource(ads, " mapd=\"0\" in=\"0\"", " fp=\"0\" sp=\"100\"");
            // the skipped load asks the ad server nothing; returns home go on until a load asks it
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    if (ads.count("GET /ad") > 0) {
                        return true;
                    }
                    server.controller.pause().resume();
                    return false;
                }
            });
            // that load's ad is the first the game hears of
            final int told = allTo(GAME, "_SetPostitialAdReady", from).size();
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return allTo(GAME, "_SetPostitialAdReady", from).size() > told;
                }
            });
            assertEquals(Arrays.asList("true"), allTo(GAME, "_SetPostitialAdReady", from));
            server.controller.pause().resume();
            ViewGroup holder = app.findViewById(IDs.holder);
            assertEquals("http://ads.example/page", shadowOf((WebView) holder.getChildAt(0)).getLastLoadedUrl());
        } finally {
            ads.stop();
        }
    }

    /**
     * Offers: the settings' manual choice wins over the grid's wall; an offer opens its link; the
     * points a wall reports reach the game once they reach the wall's minimum.
     */
    @Test
    public void offersFromTheChosenWallCreditTheGame() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("offerProvidersManualList", "sponsorpay").commit();
        start("{\"offersProvider\":\"aarki\",\"offersProviderMinPoints\":5}");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Offers.provider != null;
            }
        });
        OfferProvider wall = Offers.provider;
        assertEquals("sponsorpay", wall.getProviderID());
        ads.setAdsEnabled(false);
        wall.startOffer(new OfferProvider.Offer().setLink("http://go.example/3"));
        assertEquals("http://go.example/3", shadowOf(app).getNextStartedActivity().getDataString());

        ads.getAdManagerCallback().gotPoints(wall, 0);
        ads.getAdManagerCallback().gotPoints(wall, 3);
        waitForMessage("_OnExternalAppOfferCompletion");
        assertEquals(java.util.Collections.singletonList("{\"sponsorpay\":3}"),
                allTo(GAME, "_OnExternalAppOfferCompletion", from));
    }

    /**
     * The floater shows the ad of the house-ad server of the grid's banner list; the house interstitial is
     * prepared, reported ready with its app and opened once; in debug mode the buttons over the game
     * open the settings screen with the provider lists.
     */
    @Test
    public void floaterHouseInterstitialAndDebugButtons() throws Exception {
        server.on("/ad", 200, "{\"ad\":{\"actionURL\":\"http://go.example/floater\",\"imageURL\":\""
                + server.url("/floater.png") + "\"}}");
        server.on("/assets/", 200, "{\"fullScreenNewsHtmlUrl\":\"" + server.url("/creative/index.html")
                + "\",\"appId\":\"com.example.other\"}");
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("debugMode", true).commit();
        start("{\"adProviderPriority\":[\"" + BaseAdManager.AD_PROVIDER_OUTFIT7 + ":" + server.url("/ad") + "\"]}");
        enableAds();
        ads.setReadyToShowFloaterAd(true);
        final ViewGroup floater = (ViewGroup) app.findViewById(R.id.floater);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return adPage(floater, server.url("/floater.png")) != null;
            }
        });
        assertEquals("POST", server.requestsTo("/ad").get(0).method);

        ads.PrepareO7InterstitialAd(server.url("/assets"), "channel1");
        Field field = SoftViewHandler.class.getDeclaredField("interstitialViewHelper");
        field.setAccessible(true);
        WebView page = LoopbackBackend.loadedWebView(field.get(app.getSoftViewHandler()), O7InterstitialViewHelper.class,
                "webView");
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        waitForMessage("_SetO7InterstitialAdReady");
        assertEquals("{\"id\":\"channel1\",\"ready\":true}", lastTo(GAME, "_SetO7InterstitialAdReady", from));
        assertEquals("com.example.other", ads.LastO7InterstitialReadyAppId("channel1"));
        assertTrue(ads.OpenO7InterstitialAd("channel1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) app.findViewById(R.id.softViewPlaceholder)).getChildCount());
        assertEquals("{\"id\":\"channel1\",\"ready\":false}", lastTo(GAME, "_SetO7InterstitialAdReady", from));
        assertTrue(ads.OpenO7InterstitialAd("channel1"));
        waitForMessage("_NativeDialogCancelled");

        List<TextView> settings = shown(app.getWindow().getDecorView(), TextView.class, "Settings", new ArrayList<TextView>());
        settings.get(0).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), opened.getComponent().getClassName());
        Preferences screen = Robolectric.buildActivity(Preferences.class, opened).setup().get();
        assertNotNull(screen.findPreference("vastProvidersManualList"));
    }
}

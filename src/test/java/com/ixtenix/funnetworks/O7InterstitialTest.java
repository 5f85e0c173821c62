/*
 * Robolectric tests for the interstitial ad page. setUp serves an assets JSON that names the
 * creative page and the close URL, starts the app against a LoopbackBackend, and keeps the soft
 * view placeholder that the page is shown in. preloadAndOpen reaches the handler's private
 * interstitial helper by reflection, starts the preload as the game would, marks the loaded page
 * finished by hand, and opens the soft view. The tests then close it by its button, by the back
 * button or through a link. After each close, opening again returns null until another preload.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtenix.funnetworks.o7interstitial.O7InterstitialViewHelper;
import com.ixtenix.unity.GameMessages;
import com.ixtenix.unity.SoftViewHandler;
import com.ixtenix.unity.UnityHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class O7InterstitialTest {
    private LoopbackBackend backend;
    private UnityHelper app;
    /**
     * The soft view placeholder; zero children in it means nothing is on screen.
     */
    private ViewGroup screen;

    @Before
    public void setUp() throws Exception {
        backend = new LoopbackBackend();
        // The ?i=1 and ?c=1 markers show that the app appends its own parameters after the query
        // it was given.
        backend.on("/assets/", 200, new JSONObject()
                .put("fullScreenNewsHtmlUrl", backend.url("/creative/index.html?i=1"))
                .put("closeUrl", backend.url("/close?c=1"))
                .put("appId", "com.example.other").toString());
        backend.on("/close", 200, "");
        app = backend.startApp();
        screen = (ViewGroup) app.findViewById(com.ixtenix.unity.R.id.softViewPlaceholder);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The game's preload, as its PrepareO7InterstitialAd call runs it; gives the page once it has loaded. */
    private WebView preload(O7InterstitialViewHelper helper) throws Exception {
        // Given the bare assets URL, the app sends its request to /assets/ with a query starting
        // devel= and containing o7msg, as the first test checks.
        app.getSoftViewHandler().getInterstitialManager().preloadInterstitialAsync(backend.url("/assets"), "channel1");
        WebView page = LoopbackBackend.loadedWebView(helper, O7InterstitialViewHelper.class, "webView");
        // The page counts as ready only after onPageFinished, which Robolectric does not call by
        // itself.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        return page;
    }

    @Test
    public void interstitialPreloadsFromTheAssetsUrlReportsReadyShowsAndReportsItsClose() throws Exception {
        SoftViewHandler handler = app.getSoftViewHandler();
        // Before any preload nothing can be opened, so the handler returns null.
        assertNull(handler.checkAndOpenSoftView(SoftViewHandler.O7_INTERSTITIAL));
        // Messages sent to the game before this point are skipped when looking for the ready
        // message.
        int from = UnityPlayer.getMessages().size();

        O7InterstitialViewHelper helper = (O7InterstitialViewHelper) preloadAndOpen(handler);
        // Exactly one assets request for the one preload.
        assertEquals(1, backend.requestsTo("/assets/?devel=").size());
        // push notifications are off until the player turns them on
        assertTrue(backend.requestsTo("/assets/").get(0).uri.contains("&o7msg=0&"));
        // Runs pending main-looper work before reading the messages sent to the game.
        shadowOf(Looper.getMainLooper()).idle();
        // The ready message carries the channel id that was passed to the preload.
        assertEquals("{\"id\":\"channel1\",\"ready\":true}",
                GameMessages.lastTo("UnityHelper", "_SetO7InterstitialAdReady", from));
        assertTrue(helper.isShown());

        NewsTest.closeByItsButton(screen);
        // Closing stores when the ad was shown; any positive value passes.
        assertTrue(O7InterstitialViewHelper.getLastAdShown(app) > 0);
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return backend.requestsTo("/close").size() == 1;
            }
        });
        // dtClose is appended after the close URL's own query.
        assertTrue(backend.requestsTo("/close").get(0).uri.startsWith("/close?c=1&dtClose="));
        // shown once: it opens again only after another preload
        assertNull(handler.checkAndOpenSoftView(SoftViewHandler.O7_INTERSTITIAL));
    }

    @Test
    public void theBackButtonClosesTheInterstitialLikeItsCloseButton() throws Exception {
        SoftViewHandler handler = app.getSoftViewHandler();
        preloadAndOpen(handler);
        // True tells the caller that closing the interstitial used up the back press.
        assertTrue(handler.onBackPressed());
        assertEquals(0, screen.getChildCount());
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return backend.requestsTo("/close").size() == 1;
            }
        });
        // A close by the back button also ends the preload, so nothing opens again.
        assertNull(handler.checkAndOpenSoftView(SoftViewHandler.O7_INTERSTITIAL));
    }

    private Object preloadAndOpen(SoftViewHandler handler) throws Exception {
        // interstitialViewHelper is private to SoftViewHandler; reflection reaches the same
        // instance that the handler will open.
        Field field = SoftViewHandler.class.getDeclaredField("interstitialViewHelper");
        field.setAccessible(true);
        O7InterstitialViewHelper helper = (O7InterstitialViewHelper) field.get(handler);
        WebView page = preload(helper);
        // The jb parameter follows the creative URL's own query.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(backend.url("/creative/index.html?i=1&jb=")));
        assertNotNull(handler.checkAndOpenSoftView(SoftViewHandler.O7_INTERSTITIAL));
        // The interstitial is shown in the same placeholder id that the news page uses.
        assertEquals(page, ((ViewGroup) screen.findViewById(R.id.newsWebViewPlaceholder)).getChildAt(0));
        return helper;
    }

    @Test
    public void aLinkInTheInterstitialClosesItAndOpensOutsideTheApp() throws Exception {
        preloadAndOpen(app.getSoftViewHandler());
        WebView page = (WebView) ((ViewGroup) screen.findViewById(R.id.newsWebViewPlaceholder)).getChildAt(0);
        // A link with the o7url prefix is taken over (true): the prefix is cut off, the
        // interstitial closes, and the rest opens as a VIEW intent.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "o7urlhttp://store.example/app?id=1"));
        assertEquals(0, screen.getChildCount());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://store.example/app?id=1", opened.getDataString());
    }
}

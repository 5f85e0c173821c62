/*
 * Robolectric tests load an interstitial through Highlander with a one-entry JSON schema whose ad
 * type 3 posts to the loopback AdServer. load() writes that schema, fills its ${BUILD_PI} body
 * with 7 and stores in result either the loaded ad or the failure from the listener, then waits
 * until one arrives. Each entry of the IDENTIFIERS property, split on "<-!->", names a value and
 * the regex that finds it in the reply. One test checks that a "type=web" reply yields a WebView
 * showing the ad URL and that showing the ad requests the impression URL; the other checks that a
 * "noad" reply ends in a failure.
 */
package com.welrenex.highlander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.welrenex.AdServer;
import com.welrenex.android.configuration.AdSpec;
import com.welrenex.android.context.AndroidWelreNexContext;
import com.welrenex.context.WelreNexView;
import com.welrenex.highlander.engine.CreateAdCallback;
import com.welrenex.highlander.engine.DefaultLoadedAd;
import com.welrenex.highlander.engine.render.AdContainerEvents;
import com.welrenex.highlander.exception.HighlanderException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Highlander over a schema whose ad type 3 asks the loopback ad server and lets the reply choose the render engine. */
@RunWith(RobolectricTestRunner.class)
public class HighlanderTest {

    private AdServer server;
    /**
     * Set from executor threads and read by the await loop, so an AtomicReference carries the
     * value between them.
     */
    private final AtomicReference<Object> result = new AtomicReference<Object>();

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
    }

    @After
    public void tearDown() {
        // stop also clears the proxy properties AdServer may have set, so they do not reach later
        // tests.
        server.stop();
    }

    private void load() throws Exception {
        // SELECT_ENGINE_TYPE_URL_WEBVIEW matches "type=(web)", AD_URL and IMP_URL take the text
        // after "url=" and "imp=" up to a space, and ERROR_NO_ADS matches "noad".
        String schema = "{\"3\":{\"request-engine\":1,\"render-engine\":4,\"request\":{\"url\":\"" + server.url("/ad")
                + "\",\"body\":\"pi=${BUILD_PI}\",\"method\":\"POST\",\"headers\":[],\"properties\":[[\"IDENTIFIERS\","
                + "\"SELECT_ENGINE_TYPE_URL_WEBVIEW=type=(web)<-!->AD_URL=url=([^ ]+)<-!->IMP_URL=imp=([^ ]+)<-!->ERROR_NO_ADS=(noad)\"]]}}}";
        Highlander highlander = new Highlander(new AndroidWelreNexContext(RuntimeEnvironment.getApplication()),
                new ByteArrayInputStream(schema.getBytes(StandardCharsets.UTF_8)), Collections.singletonMap("BUILD_PI", "7"),
                Executors.newCachedThreadPool());
        highlander.setHighlanderListener(new HighlanderListener() {
            @Override
            public void onFailure(Throwable throwable) {
                result.set(throwable);
            }

            @Override
            public void adLoaded(DefaultLoadedAd loadedAd) {
                result.set(loadedAd);
            }

            @Override
            public void adClicked() {
            }

            @Override
            public void adClosed() {
            }
        });
        highlander.loadAd(AdSpec.STATIC_INTERSTITIAL);
        // Runs the main looper until either listener callback has stored something, for 20 s at
        // most.
        AdServer.await(() -> result.get() != null);
    }

    @Test
    public void theReplysTypeChoosesTheRenderEngineAndTheImpressionIsFired() throws Exception {
        // The impression URL points back at the server so its request can be counted.
        server.answer("/ad", "type=web url=http://ads.example/page imp=" + server.url("/imp/1"));
        load();
        DefaultLoadedAd ad = (DefaultLoadedAd) result.get();
        // The ad request was sent exactly once, as a POST whose body has the filled value.
        assertEquals(1, server.count("POST /ad pi=7"));
        AtomicReference<WelreNexView> view = new AtomicReference<WelreNexView>();
        // Only onCreated records anything; the other callbacks are ignored here.
        ad.createAdView(new CreateAdCallback() {
            @Override
            public void onCreated(WelreNexView created, AdContainerEvents containerEvents) {
                view.set(created);
            }

            @Override
            public void onError(HighlanderException e) {
            }

            @Override
            public void onVideoTrackerFired() {
            }

            @Override
            public void onDismissed() {
            }

            @Override
            public void onVideoStarted() {
            }

            @Override
            public void onVideoComplete(boolean skipped) {
            }

            @Override
            public void expandIfPossible() {
            }
        });
        // The created view is a WebView that has loaded the AD_URL value.
        assertEquals("http://ads.example/page", shadowOf((WebView) view.get().getView()).getLastLoadedUrl());
        ad.adViewShown();
        // The impression request is sent asynchronously once the ad is shown, so the test waits
        // for one GET to it.
        AdServer.await(() -> server.count("GET /imp/1") == 1);
    }

    @Test
    public void aReplyWithNoAdIsAFailure() throws Exception {
        server.answer("/ad", "noad");
        load();
        assertTrue(result.get() instanceof HighlanderException);
        // The failure is a HighlanderException whose cause carries the message "NO ADS".
        assertEquals("NO ADS", ((Throwable) result.get()).getCause().getMessage());
    }
}

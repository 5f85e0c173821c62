/*
 * Robolectric tests refresh one ad source through HighlanderRefreshable against the loopback
 * AdServer. setUp serves a schema whose ad type 8 sends a GET to /ad, and an ad reply whose url=
 * value is the page to show. refresh() wraps a TerminationType holding the given magic string and
 * priority [8] in a control object, runs the refresh on another thread and runs the main looper
 * until it is done. The tests check a loaded ad, a timeout giving NoAd, reuse of the fetched
 * schema, and a schema URL that carries a query.
 */
package com.welrenex.postitial.configuration.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.welrenex.AdServer;
import com.welrenex.android.configuration.AdSpec;
import com.welrenex.android.configuration.PostitialControlObject;
import com.welrenex.android.configuration.Refreshable;
import com.welrenex.android.context.AndroidWelreNexContext;
import com.welrenex.data.pojos.TerminationType;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import llc.ufwa.data.resource.provider.DefaultResourceProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Refreshes of one ad source whose magic string names a schema on the loopback server. */
@RunWith(RobolectricTestRunner.class)
public class HighlanderRefreshableTest {

    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        server.answer("/schema", "{\"8\":{\"request-engine\":1,\"render-engine\":1,\"request\":{\"url\":\"" + server.url("/ad")
                + "\",\"body\":\"\",\"method\":\"GET\",\"headers\":[],\"properties\":[[\"IDENTIFIERS\",\"AD_URL=url=([^ ]+)\"]]}}}");
        server.answer("/ad", "url=http://ads.example/page");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Refreshable.RefreshedAd refresh(String magicString) throws Exception {
        // The priority list [8] makes the refresh use the schema's entry 8.
        TerminationType type = new TerminationType(1, 4, magicString, 1, 0, Collections.singletonList(8), 2, 100, 100, false);
        PostitialControlObject control = () -> new DefaultResourceProvider<TerminationType>() {
            @Override
            public TerminationType provide() {
                return type;
            }
        };
        HighlanderRefreshable refreshable = new HighlanderRefreshable(new AndroidWelreNexContext(RuntimeEnvironment.getApplication()),
                control, "1.0", 4, Executors.newCachedThreadPool());
        CompletableFuture<Refreshable.RefreshedAd> ad = CompletableFuture.supplyAsync(
                () -> refreshable.refresh(AdSpec.RICH_MEDIA_INTERSTITIAL, Collections.emptyMap()));
        AdServer.await(ad::isDone);
        return ad.get();
    }

    @Test
    public void aRefreshLoadsTheAdThroughTheCachedSchemaAndGivesUpAtItsTimeout() throws Exception {
        // The magic string holds a name, the schema URL and a number between "!!!" separators;
        // each test appends LOAD_TIMEOUT_MS after ";".
        String schema = "DEFAULT_SCHEMA=refresh-test!!!" + server.url("/schema") + "!!!3";
        Refreshable.LoadedAd ad = (Refreshable.LoadedAd) refresh(schema + ";LOAD_TIMEOUT_MS=5000");
        assertEquals("http://ads.example/page", org.robolectric.Shadows.shadowOf((WebView) ad.adView().getView()).getLastLoadedUrl());
        assertTrue(ad.expires());

        // The 3000 ms delay exceeds the 200 ms timeout, so NoAd must come back well before the
        // reply, within 2500 ms.
        server.delayMs = 3000;
        long start = System.currentTimeMillis();
        assertTrue(refresh(schema + ";LOAD_TIMEOUT_MS=200") instanceof Refreshable.NoAd);
        assertTrue(System.currentTimeMillis() - start < 2500);
        // Over the two refreshes the schema was fetched once while the ad was requested twice.
        assertEquals(1, server.count("GET /schema"));
        assertEquals(2, server.count("GET /ad"));
    }

    /** A schema URL with a query keeps its "=": the schema is read from it and the ad loads. */
    @Test
    public void aSchemaUrlWithAQueryLoadsTheAd() throws Exception {
        // The URL's "?v=2" holds an "=" that must stay part of the schema URL.
        Refreshable.RefreshedAd ad = refresh("DEFAULT_SCHEMA=query-test!!!" + server.url("/schema?v=2") + "!!!1");
        assertTrue(ad instanceof Refreshable.LoadedAd);
        // The server saw the schema path with its query intact.
        assertEquals(1, server.count("GET /schema?v=2"));
    }
}

package com.ixtenix.talkingfriends.ad.postitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtenix.unity.GameMessages;
import com.ixtenix.unity.UnityHelper;
import com.unity3d.player.UnityPlayer;
import com.welrenex.AdServer;
import com.welrenex.android.resource.id.IDs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The postitial from the app's start: the postitial service (reached as the HTTP proxy), the ad source's schema and
 * the ad server are the loopback server; the configuration shows the ad on the return from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class O7PostitialTest {

    private final AdServer server = new AdServer();

    public O7PostitialTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theConfiguredAdIsRetrievedShownOnTheReturnHomeAndReportedShown() throws Exception {
        server.proxy();
        server.answer("/e.asmx", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><Result>"
                + "<r s=\"0\" i=\"1\" m=\"ok\" pcfv=\"1\" e=\"true\"><t st=\"1\" pa=\"4\" p=\"1\" atp=\"8\" tr=\"2\" ac=\""
                + "DEFAULT_SCHEMA=postitial-test!!!" + server.url("/schema") + "!!!1\"/></r></Result></soap:Body></soap:Envelope>");
        server.answer("/", "203.0.113.7");
        server.answer("/schema", "{\"8\":{\"request-engine\":1,\"render-engine\":1,\"request\":{\"url\":\"" + server.url("/ad")
                + "\",\"body\":\"\",\"method\":\"GET\",\"headers\":[],\"properties\":[[\"IDENTIFIERS\","
                + "\"AD_URL=url=([^ ]+)<-!->IMP_URL=imp=([^ ]+)\"]]}}}");
        server.answer("/ad", "url=http://ads.example/page imp=" + server.url("/imp"));
        int from = UnityPlayer.getMessages().size();
        ActivityController<UnityHelper> controller = Robolectric.buildActivity(UnityHelper.class).setup();
        AdServer.await(() -> "true".equals(GameMessages.lastTo("UnityHelper", "_SetPostitialAdReady", from)));
        UnityHelper activity = controller.get();
        assertEquals(1, server.count("POST http://pssvc.service.example/e.asmx"));
        // a resume that is no return from the home screen: not the configured launch type
        O7Postitial.onResume(activity);
        assertNull(activity.findViewById(IDs.holder));

        controller.pause().resume();
        ViewGroup holder = activity.findViewById(IDs.holder);
        assertEquals("http://ads.example/page", shadowOf((WebView) holder.getChildAt(0)).getLastLoadedUrl());
        AdServer.await(() -> server.count("GET /imp") == 1);
        assertTrue(activity.getSharedPreferences("com.ixtenix.postitials", Context.MODE_PRIVATE).getLong("lastPostitialShown", 0) > 0);

        holder.findViewById(IDs.close).performClick();
        assertNull(activity.findViewById(IDs.holder));
    }
}

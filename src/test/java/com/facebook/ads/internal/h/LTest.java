package com.facebook.ads.internal.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LTest {
    private static final Uri VIDEO = Uri.parse("http://127.0.0.1/ad.mp4");

    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final StringBuilder calls = new StringBuilder();
    private HttpServer server;
    private Activity activity;
    private l view;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().toString());
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, VIDEO), new ShadowMediaPlayer.MediaInfo(5000, 0));
        view = new l(activity, new l.a_2() {
            @Override
            public void a() {
                calls.append("paused ");
            }

            @Override
            public void b() {
                calls.append("completed ");
            }

            @Override
            public void c() {
                calls.append("impression ");
            }
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        view.setImpressionReportURI(base + "/impression");
        view.setVideoPlayReportURI(base + "/play");
        view.setVideoTimeReportURI(base + "/time");
        view.a(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Reports are sent from background threads: waits up to 3 s for the expected count. */
    private int hits(String prefix, int expected) throws InterruptedException {
        int n = 0;
        for (int i = 0; i < 30 && (n < expected || i == 0); i++) {
            Thread.sleep(100);
            n = 0;
            for (String request : requests) {
                n += request.startsWith(prefix) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void playsShowsTheRemainingTimeAndReportsTheImpressionOnce() throws Exception {
        activity.setContentView(view);
        // The window manager shows the window (Robolectric leaves it hidden).
        view.getViewRootImpl().dispatchAppVisibility(true);
        view.setVideoURI(VIDEO);
        play(1100);

        TextView remaining = (TextView) view.getChildAt(1);
        assertEquals(View.VISIBLE, remaining.getVisibility());
        assertEquals("00:03", remaining.getText().toString());
        play(1000);
        assertEquals("00:02", remaining.getText().toString());
        assertEquals("impression ", calls.toString());
        assertEquals(1, hits("/impression", 1));
        assertEquals(1, hits("/play", 1));

        view.c();
        assertTrue(view.d());
        assertEquals("impression paused ", calls.toString());
        assertEquals(1, hits("/time?time=2", 1));

        view.f();
        play(4000);
        assertEquals("impression paused completed ", calls.toString());
        assertEquals(1, hits("/impression", 1));
    }

    @Test
    public void nothingIsReportedWhileTheViewIsNotShown() throws Exception {
        view.setVideoURI(VIDEO);
        play(2000);
        assertEquals("", calls.toString());
        assertEquals(0, hits("/impression", 0));
        assertFalse(view.d());
    }
}

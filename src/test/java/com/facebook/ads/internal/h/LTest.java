/*
 * Plays a video ad in view l under Robolectric, with a fake media player and a local server that
 * receives the view's report requests. It checks the remaining-time label, the pause and
 * completion callbacks, and that the impression is reported only once. The callbacks a, b and c of
 * l.a_2 append "paused", "completed" and "impression" to calls, so each test compares the order of
 * events as a single string. Playback advances only when play() moves the main looper's clock,
 * while reports arrive on other threads and are counted by hits().
 */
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

import com.ixtenix.funnetworks.LoopbackBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LTest {
    private static final Uri VIDEO = Uri.parse("http://127.0.0.1/ad.mp4");

    private final StringBuilder calls = new StringBuilder();
    private LoopbackBackend server;
    private Activity activity;
    private l view;

    @Before
    public void setUp() throws IOException {
        server = new LoopbackBackend();
        server.on("/", 200, "");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The fake player gets a 5000 ms duration and no preparation delay for this URI, so the
        // times asserted below follow from it.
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
        // Each report URI points at the local server, which answers every path with 200, so
        // requests can be counted by path prefix.
        view.setImpressionReportURI(server.url("/impression"));
        view.setVideoPlayReportURI(server.url("/play"));
        view.setVideoTimeReportURI(server.url("/time"));
        view.a(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Reports are sent from background threads: waits up to 3 s for the expected count. */
    private int hits(String prefix, int expected) throws InterruptedException {
        int n = 0;
        // The i == 0 term forces at least one 100 ms wait and count even when zero hits are
        // expected, so a report that arrives late still shows up.
        for (int i = 0; i < 30 && (n < expected || i == 0); i++) {
            Thread.sleep(100);
            n = server.requestsTo(prefix).size();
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
        // After 1100 ms of a 5000 ms video, 3900 ms remain and show as "00:03"; after 2100 ms,
        // 2900 ms remain and show as "00:02".
        assertEquals("00:03", remaining.getText().toString());
        play(1000);
        assertEquals("00:02", remaining.getText().toString());
        assertEquals("impression ", calls.toString());
        assertEquals(1, hits("/impression", 1));
        assertEquals(1, hits("/play", 1));

        // Pausing calls the "paused" callback and reports the position, 2 seconds, to the time
        // URI; d() is true from then on.
        view.c();
        assertTrue(view.d());
        assertEquals("impression paused ", calls.toString());
        assertEquals(1, hits("/time?time=2", 1));

        // Resuming plays the last seconds to the end, and the impression is still reported only
        // once.
        view.f();
        play(4000);
        assertEquals("impression paused completed ", calls.toString());
        assertEquals(1, hits("/impression", 1));
    }

    @Test
    public void nothingIsReportedWhileTheViewIsNotShown() throws Exception {
        // The view is never attached to a shown window, so no impression, no callback and no
        // paused state follow.
        view.setVideoURI(VIDEO);
        play(2000);
        assertEquals("", calls.toString());
        assertEquals(0, hits("/impression", 0));
        assertFalse(view.d());
    }
}

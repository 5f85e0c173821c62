/*
 * Drives impression and visibility tracking in y for views in one Robolectric activity, stepping
 * the main looper so the tracker's visibility checks run. Display ads (ag) are registered with the
 * seven-argument a and report a recorded impression through c(). Strand video ads (am) are
 * registered with the three-argument a on a container that holds a NativeStrandVideoView, and the
 * tests read that video's player state through b(). The tests cover visibility changes, the share
 * of an ad that is on screen, several ads in one activity, and an activity that stops and then
 * starts again.
 */
package com.inmobi.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class YTest {
    /**
     * One tracker is shared by all the ads of a test, so several registrations for the same
     * activity exist side by side.
     */
    private final y tracker = new y();
    private ActivityController<Activity> controller;
    private FrameLayout screen;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        screen = new FrameLayout(controller.get());
        controller.get().setContentView(screen);
    }

    /**
     * Adds a plain view of the given pixel size to parent so that it is laid out on screen.
     */
    private View adView(FrameLayout parent, int width, int height) {
        View view = new View(parent.getContext());
        parent.addView(view, new FrameLayout.LayoutParams(width, height));
        return view;
    }

    private void idle() {
        // Runs the main-looper tasks due within the next 300 ms, which lets the tracker's
        // visibility checks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void tracksImpressionsAndVisibilityPerActivity() {
        Activity activity = controller.get();
        ag shown = new ag(300, 100);
        ag hidden = new ag(300, 100);
        View hiddenView = adView(screen, 300, 100);
        // An invisible view does not count as shown, so only the other ad gets an impression until
        // this one is made visible.
        hiddenView.setVisibility(View.INVISIBLE);
        tracker.a(activity, adView(screen, 300, 100), shown, false, null, Collections.<String, String>emptyMap(), new c.h(false));
        tracker.a(activity, hiddenView, hidden, false, null, Collections.<String, String>emptyMap(), new c.h(false));
        idle();
        assertTrue(shown.c());
        assertFalse(hidden.c());

        hiddenView.setVisibility(View.VISIBLE);
        idle();
        assertTrue(hidden.c());

        FrameLayout strand = new FrameLayout(activity);
        screen.addView(strand, new FrameLayout.LayoutParams(300, 100));
        NativeStrandVideoView video = new NativeStrandVideoView(activity);
        // Each strand video is given the id Integer.MAX_VALUE before it is added to its container.
        video.setId(Integer.MAX_VALUE);
        strand.addView(video);
        tracker.a(activity, strand, new am(300, 100));
        idle();
        // With the container fully on screen the player state reads 3; hiding the container moves
        // it to 4.
        assertEquals(3, video.getMediaPlayer().b());

        strand.setVisibility(View.GONE);
        idle();
        assertEquals(4, video.getMediaPlayer().b());
    }

    @Test
    public void videoPlaysOnlyWithTwoThirdsOfTheAdOnScreen() {
        FrameLayout strand = new FrameLayout(controller.get());
        screen.addView(strand, new FrameLayout.LayoutParams(200, 100));
        NativeStrandVideoView video = new NativeStrandVideoView(controller.get());
        video.setId(Integer.MAX_VALUE);
        strand.addView(video);
        am ad = new am(300, 100);
        tracker.a(controller.get(), strand, ad);
        idle();
        // The container is 200 pixels wide for a 300-pixel ad: 200/300 is exactly two thirds,
        // which is not enough, so the state is 4.
        assertEquals(4, video.getMediaPlayer().b());

        // b removes the ad so the container can be registered again with a 298-pixel ad; 200/298
        // is just over two thirds, so the state becomes 3.
        tracker.b(controller.get(), ad);
        tracker.a(controller.get(), strand, new am(298, 100));
        idle();
        assertEquals(3, video.getMediaPlayer().b());
    }

    @Test
    public void videoAndOtherAdsShareAnActivity() {
        Activity activity = controller.get();
        NativeStrandVideoView playing = new NativeStrandVideoView(activity);
        screen.addView(playing, new FrameLayout.LayoutParams(300, 100));
        // A player that is already started and registered as a display ad counts as shown, like
        // any other view.
        playing.getMediaPlayer().start();
        am video = new am(300, 100);
        ag other = new ag(300, 100);
        tracker.a(activity, playing, video, false, null, Collections.<String, String>emptyMap(), new c.h(false));
        tracker.a(activity, adView(screen, 300, 100), other, false, null, Collections.<String, String>emptyMap(), new c.h(false));
        idle();
        assertTrue(video.c());
        assertTrue(other.c());

        // A third display ad in the same activity does not keep the strand video from reaching
        // state 3.
        tracker.a(activity, adView(screen, 300, 100), new ag(300, 100));
        FrameLayout strand = new FrameLayout(activity);
        screen.addView(strand, new FrameLayout.LayoutParams(300, 100));
        NativeStrandVideoView strandVideo = new NativeStrandVideoView(activity);
        strandVideo.setId(Integer.MAX_VALUE);
        strand.addView(strandVideo);
        tracker.a(activity, strand, new am(300, 100));
        idle();
        assertEquals(3, strandVideo.getMediaPlayer().b());
    }

    @Test
    public void aStoppedActivityRecordsNoImpressionUntilItStartsAgain() {
        Activity activity = controller.get();
        ag ad = new ag(300, 100);
        View view = adView(screen, 300, 100);
        view.setVisibility(View.INVISIBLE);
        tracker.a(activity, view, ad, false, null, Collections.<String, String>emptyMap(), new c.h(false));
        // After pause and stop, the view becoming visible records no impression; the impression is
        // recorded once the activity starts again.
        controller.pause().stop();
        view.setVisibility(View.VISIBLE);
        idle();
        assertFalse(ad.c());

        controller.start();
        idle();
        assertTrue(ad.c());
    }
}

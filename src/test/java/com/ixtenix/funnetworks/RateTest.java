/*
 * Robolectric tests for the rate-this-app dialog. setUp serves a grid reply carrying the store URL
 * and waits until the app has stored it in its preferences, since the good-rating path opens that
 * URL. rate shows the dialog, taps the star row at a fraction of its width and then the main
 * button; the tests check which follow-up screen becomes visible. The last test sets the stored
 * display count and time directly to probe when show() is refused.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ixtenix.funnetworks.ui.dialog.RateThisAppDialog;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.UnityHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RateTest {
    /**
     * The grid hands this over as rateAppUrl, and the good-rating button must open exactly this
     * URL.
     */
    private static final String STORE_URL = "market://details?id=com.ixtenix.mytalkinghank";

    private LoopbackBackend backend;
    private UnityHelper app;

    @Before
    public void setUp() throws Exception {
        backend = new LoopbackBackend();
        backend.on("/grid/", 200, GridTest.gridReply(backend).put("rateAppUrl", STORE_URL).toString());
        app = backend.startApp();
        // The grid answer is handled in the background; waiting for the stored rateAppUrl ensures
        // it is in place before any dialog uses it.
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Util.getPreferences(app).contains("rateAppUrl");
            }
        });
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Shows the dialog and rates it with the star under x (a fraction of the stars' width). */
    private RateThisAppDialog rate(float starsFraction) {
        // A new dialog for each call, so each test starts on the star screen.
        RateThisAppDialog dialog = new RateThisAppDialog(app, "Google Play");
        dialog.show();
        // Runs the work queued by show before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        View stars = dialog.findViewById(R.id.rateMainStarLayout);
        // x picks the star: 0.95 of the width lands near the right end among the top stars, and
        // 0.3 in the left third; y of 1 keeps the tap inside the row.
        LoopbackBackend.tap(stars, stars.getWidth() * starsFraction, 1);
        LoopbackBackend.tap(dialog.findViewById(R.id.rateMainButton), 1, 1);
        return dialog;
    }

    @Test
    public void topStarsLeadToTheStoreScreenWhichOpensTheStore() {
        RateThisAppDialog dialog = rate(0.95f);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rateGoodRatingLayout).getVisibility());

        // The store button opens the grid's URL, closes the dialog and marks the app as rated in
        // the preferences.
        LoopbackBackend.tap(dialog.findViewById(R.id.rateGoodRatingButton), 1, 1);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_URL, store.getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(Util.getPreferences(app).getBoolean("rateDialogRated", false));
    }

    @Test
    public void fewerStarsLeadToTheCommentScreenWhoseSendClosesTheDialog() {
        RateThisAppDialog dialog = rate(0.3f);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rateBadRatingLayout).getVisibility());
        View send = dialog.findViewById(R.id.rateBadRatingButton);
        // Send stays disabled until a comment has been typed.
        assertFalse(send.isEnabled());

        ((EditText) dialog.findViewById(R.id.rateBadRatingEditText)).setText("more levels");
        assertTrue(send.isEnabled());
        LoopbackBackend.tap(send, 1, 1);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dialogShowsOnlyWithinItsLimits() {
        // At a display count of 3 the dialog is refused at once, with no timestamp set.
        Util.getPreferences(app).edit().putInt("rateDialogDisplayedCount", 3).commit();
        RateThisAppDialog dialog = new RateThisAppDialog(app, "Google Play");
        dialog.show();
        assertFalse(dialog.isShowing());

        // At count 2, 15 hours since the last display (54,000,000 ms) is too soon; 17 hours
        // passes, so the required wait lies between the two.
        Util.getPreferences(app).edit().putInt("rateDialogDisplayedCount", 2)
                .putLong("rateDialogLastDisplayedTimestamp", System.currentTimeMillis() - 15 * 3600 * 1000L).commit();
        dialog.show();
        assertFalse(dialog.isShowing());

        Util.getPreferences(app).edit().putLong("rateDialogLastDisplayedTimestamp", System.currentTimeMillis() - 17 * 3600 * 1000L).commit();
        dialog.show();
        assertTrue(dialog.isShowing());
    }
}

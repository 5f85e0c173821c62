/*
 * Drives the game-services bridge against a local backend that starts the app. After each game
 * call the test idles the main looper. It then reads the last message the default game object got
 * since from, or the screen the app opened for a result. Sign-in is answered by feeding the
 * activity a result that carries the authAccount extra. setUp records the message count so each
 * test sees only its own messages, and tearDown empties the static state the next test would
 * otherwise inherit.
 */
package com.ixtenix.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.ixtenix.funnetworks.LoopbackBackend;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.mytalkinghank.R;
import com.ixtenix.talkingfriends.event.EventBus;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Game services as the game calls them through UnityGameCenter, with the game's leaderboard and
 * achievement ids that the start maps.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameCenterTest {
    /**
     * Game-side leaderboard id; the second test's 9 and 7 are ids without a mapping, as its toasts
     * show.
     */
    private static final int LEADERBOARD = 3;
    private static final int ACH_UNLOCK = 1;
    private static final int ACH_STEPS = 2;

    private LoopbackBackend backend;
    private int from;

    @Before
    public void setUp() throws Exception {
        backend = new LoopbackBackend();
        // Earlier tests and the app's own start leave messages in the list; everything before this
        // index is skipped by the lookups.
        from = UnityPlayer.getMessages().size();
    }

    /** The bus outlives each test's activity: the game services of this test stop listening with it. */
    @After
    public void tearDown() throws Exception {
        backend.stop();
        // The listeners field is private, so reflection is the only way to drop what this test's
        // activity registered; left in place, they would answer a later test's events.
        Field listeners = EventBus.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((SparseArray<?>) listeners.get(EventBus.getInstance())).clear();
        UnityGameCenter.gameCenterGameIds.clear();
        UnityGameCenter.gameCenterAchIds.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last(String method) {
        // Null when the default object got no such message since from, which lets assertNull prove
        // a message was never sent.
        return GameMessages.lastTo(UnityHelper.DEFAULT_GAME_OBJECT, method, from);
    }

    /** The screen the app opened last for a result, checked to be the one with this action. */
    private static Intent openedScreen(UnityHelper app, String action, int requestCode) {
        // Each call consumes one recorded start, so successive calls walk the screens in the order
        // they were opened; none left gives null and a NullPointerException on the next line.
        ShadowActivity.IntentForResult opened = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(action, opened.intent.getAction());
        assertEquals(requestCode, opened.requestCode);
        return opened.intent;
    }

    /** The player answers the sign-in screen with an account. */
    private static void signInAs(UnityHelper app, String account) {
        // 9001 is the request code asserted for the sign-in screen and 5001 the one for the
        // leaderboard and achievement screens.
        Intent screen = openedScreen(app, GoogleApiClient.SIGN_IN_ACTION, 9001);
        shadowOf(app).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("authAccount", account));
        idle();
    }

    @Test
    public void signInScoresAchievementsScreensAndSignOut() throws Exception {
        UnityHelper app = backend.startApp();
        UnityGameCenter gameCenter = app.getGameCenter();
        String leaderboardId = app.getString(R.string.leaderboard_high_score);

        // a leaderboard asked for while signed out: sign-in first, then the leaderboard
        gameCenter.openLeaderboard(LEADERBOARD);
        idle();
        assertFalse(gameCenter.isSignedIn());
        signInAs(app, "player@example.com");
        // Only after this sign-in answer does the leaderboard asked for earlier get opened, which
        // the screen check below confirms.
        assertEquals("", last("_OnSignIn"));
        assertTrue(gameCenter.isSignedIn());
        assertEquals("player@example.com", gameCenter.getPlayerId());
        assertEquals(leaderboardId, openedScreen(app, Games.SHOW_LEADERBOARD, 5001).getStringExtra("leaderboardId"));

        // the best score is kept and read back
        gameCenter.submitGameScore(LEADERBOARD, 1200);
        idle();
        // Score 1200 for id 3 comes back as a gameHiScore array holding one entry with id "3" and
        // score "1200", both as strings.
        assertEquals("{\"gameHiScore\":[{\"id\":\"3\",\"score\":\"1200\"}]}", last("_OnHiScoreUpdate"));
        gameCenter.submitGameScore(LEADERBOARD, 900);
        idle();
        // 900 is below 1200, so the reported best stays 1200: the bridge sends the kept best, not
        // the last submission.
        assertEquals("{\"gameHiScore\":[{\"id\":\"3\",\"score\":\"1200\"}]}", last("_OnHiScoreUpdate"));

        gameCenter.unlockAchievement(ACH_UNLOCK);
        gameCenter.incrementAchievement(ACH_STEPS, 2, 0.5f);
        gameCenter.incrementAchievement(ACH_STEPS, 3, 0.5f);
        gameCenter.setAchievementSteps(ACH_STEPS, 4, 0.5f);
        // The four achievement calls are checked only indirectly: had any opened a screen, the
        // next screen taken below would not be the achievements one.
        idle();

        gameCenter.openAchievements();
        idle();
        openedScreen(app, Games.SHOW_ACHIEVEMENTS, 5001);
        assertNull(last("_NativeDialogCancelled"));

        gameCenter.signOut();
        idle();
        assertEquals("", last("_OnSignOut"));
        assertFalse(gameCenter.isSignedIn());

        // after a sign-out, a sign-in asks again
        gameCenter.signIn();
        idle();
        signInAs(app, "player2@example.com");
        assertEquals("player2@example.com", gameCenter.getPlayerId());
    }

    @Test
    public void aCancelledSignInAndUnmappedIdsGiveTheirAnswers() {
        UnityHelper app = backend.startApp();
        UnityGameCenter gameCenter = app.getGameCenter();

        gameCenter.openAchievements();
        idle();
        Intent screen = openedScreen(app, GoogleApiClient.SIGN_IN_ACTION, 9001);
        // A cancelled sign-in sends the game both a sign-out and a cancelled dialog and leaves it
        // signed out.
        shadowOf(app).receiveResult(screen, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("", last("_OnSignOut"));
        assertEquals("", last("_NativeDialogCancelled"));
        assertFalse(gameCenter.isSignedIn());

        // Moved past the cancel message above, so only a new cancelled-dialog message can pass the
        // later check.
        from = UnityPlayer.getMessages().size();
        gameCenter.submitGameScore(9, 10);
        gameCenter.unlockAchievement(7);
        gameCenter.openLeaderboard(9);
        idle();
        // Unmapped ids produce a toast naming the kind and id; the leaderboard call also reports a
        // cancelled dialog and opens no screen.
        assertTrue(ShadowToast.showedToast("Undefined gameId: 9"));
        assertTrue(ShadowToast.showedToast("Undefined achId: 7"));
        assertEquals("", last("_NativeDialogCancelled"));
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }

    @Test
    public void playerStatsAreLoggedAtSignIn() throws Exception {
        // The grid reply marks user-info as an active event group, and the wait below holds
        // sign-in back until the tracker has taken that in.
        backend.on("/grid/", 200, new JSONObject().put("reportingId", "rep-1")
                .put("activeEventGroups", new JSONArray().put("user-info")).toString());
        final UnityHelper app = backend.startApp();
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return app.getBqTracker().isActiveGroup("user-info");
            }
        });

        app.getGameCenter().signIn();
        idle();
        signInAs(app, "player@example.com");
        assertEquals("", last("_OnSignIn"));

        // A one-element array, because the anonymous Callable can only read final locals and must
        // hand the found event out.
        final JSONObject[] stats = new JSONObject[1];
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each poll re-reads the stored events and keeps the last one whose data mentions
                // player-stats; waitUntil repeats until one exists.
                for (BigQueryEvent event : LoopbackBackend.storedEvents(app, 500)) {
                    if (event.data.contains("\"player-stats\"")) {
                        stats[0] = new JSONObject(event.data);
                    }
                }
                return stats[0] != null;
            }
        });
        assertEquals("user-info", stats[0].getString("gid"));
        assertTrue(new JSONObject(stats[0].getString("data")).has("numberOfSessions"));
    }
}

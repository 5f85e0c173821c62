/*
 * Bridges Unity calls to a game-services backend and reports results back to Unity as messages.
 * Each Unity-facing action posts a runnable to the UI thread. That runnable calls lateInit to
 * build the backend from store settings, maps the Unity id to a resource id through
 * gameCenterGameIds or gameCenterAchIds, and calls the backend. Sign-in state arrives through the
 * event bus in onEvent: one id sets the signed-in flag and replays a leaderboard or achievements
 * open that needed sign-in, and another clears it and reports any open in progress as cancelled.
 * Three further ids are queued until lateInit creates the backend and replays them to it.
 */
package com.ixtenix.unity;

import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.funnetworks.game.GoogleGameCenter;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.repackaged.com.google.gson.JsonArray;
import com.ixtenix.repackaged.com.google.gson.JsonObject;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.store.settings.BaseStoreSettings;

import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * Unity game center. Provides game services functionality for the Unity
 * interface. Methods invoked from Unity are marked as {@link UnityCallback}s.
 * Special care must be taken of the fact that some calls are expected to be
 * invoked from UI thread.
 *
 */
public class UnityGameCenter implements EventListener {

    /**
     * These map Unity game and achievement ids to resource ids. A leaderboard value is passed
     * through activity.getString, while an achievement value goes to the backend as is. A missing
     * entry shows an "Undefined" toast instead of calling the backend.
     */
    protected static SparseArray<Integer> gameCenterGameIds = new SparseArray<>();
    protected static SparseArray<Integer> gameCenterAchIds = new SparseArray<>();

    protected UnityHelper activity;
    private GameCenter gameCenter;

    /**
     * Marks a pending replay for the sign-in event: true reopens achievements, and any game id
     * other than -1 reopens that leaderboard. The sign-out event resets both.
     */
    private boolean openAchievementsAfterSignIn = false;
    private int openLeaderboardsAfterSignInId = -1;
    /**
     * Kept in arrival order so that lateInit replays events in the order they came.
     */
    private LinkedHashSet<EventPair> preInitEvents = new LinkedHashSet<>();

    /**
     * Volatile so that isSignedIn, which reads it without posting to the UI thread, sees the
     * latest write from onEvent.
     */
    private volatile boolean signedIn = false;

    /**
     * True while a leaderboard or achievements open is in progress. If a sign-out event finds
     * either set, it tells Unity the dialog was cancelled.
     */
    private boolean openingLeaderboard;
    private boolean openingAchievements;

    public UnityGameCenter(UnityHelper activity) {
        this.activity = activity;

        // Registers for the five ids handled in onEvent; any other id reaching onEvent throws.
        EventBus.getInstance().addListener(-500, this);
        EventBus.getInstance().addListener(-501, this);
        EventBus.getInstance().addListener(-5, this);
        EventBus.getInstance().addListener(-3, this);
        EventBus.getInstance().addListener(-1, this);
    }

    /**
     * Late initialisation of Game Center. It needs to be performed from
     * UI thread.
     */
    public void lateInit() {
        Util.ensureUiThread();

        // The backend is created only once, so calling lateInit at the start of every action costs
        // nothing after the first time. If store settings return null, later calls try again.
        if (gameCenter == null) {
            gameCenter = getStoreSettings().getGameCenter(activity);

            for (EventPair event : preInitEvents) {
                try {
                    ((EventListener) gameCenter).onEvent(event.eventId, event.data);
                } catch (Exception ignored) {}
            }
            // Cleared after replay; onEvent stops queuing once gameCenter is set.
            preInitEvents.clear();
        }
    }

    public BaseStoreSettings getStoreSettings() {
        return activity.getSettings();
    }

    /**
     * Is Game Center feature available.
     *
     * @return if Game Center is available
     */
    @UnityCallback
    public boolean isAvailable() {
        return getStoreSettings().useGameCenter();
    }

    /**
     * Is player signed in Game Center.
     *
     * @return if player is signed in
     */
    @UnityCallback
    public boolean isSignedIn() {
        return signedIn;
    }

    /**
     * Get player id of signed in player.
     *
     * @return player id
     */
    @UnityCallback
    public String getPlayerId() {
        // Null until lateInit has created a backend.
        return gameCenter != null ? gameCenter.getPlayerId() : null;
    }

    /**
     * Begin sign in procedure. If player is not signed in, application
     * will show system dialog for Game Center sign in. If sign in could
     * not be started a "_NativeDialogCancelled" back-call will be sent to
     * Unity layer.
     */
    @UnityCallback
    public void signIn() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                lateInit();

                // Unity gets "_NativeDialogCancelled" both when no backend exists and when
                // beginSignInIfNeeded returns false.
                final boolean signInStarted = gameCenter != null && gameCenter.beginSignInIfNeeded();
                if (!signInStarted) {
                    UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
                }
            }
        });
    }

    /**
     * Sign out from Game Center.
     */
    @UnityCallback
    public void signOut() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                lateInit();

                if (gameCenter != null) {
                    gameCenter.signOut();
                }
            }
        });
    }

    /**
     * Submit game score to Game Center service.
     *
     * @param gameId id of game
     * @param score game highscore value
     */
    @UnityCallback
    public void submitGameScore(final int gameId, final long score) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                lateInit();

                final Integer lbId = gameCenterGameIds.get(gameId);
                if (lbId != null) {
                    if (gameCenter != null) {
                        gameCenter.submitScore(lbId, score, score);

                        // After submitting, the score is read back by the leaderboard's string and
                        // sent to Unity on "_OnHiScoreUpdate" with both values as strings.
                        // Example: gameId 3 with result 1200 sends
                        // {"gameHiScore":[{"id":"3","score":"1200"}]}.
                        gameCenter.getScore(activity.getString(lbId), new GameCenter.GameCenterCallback() {
                            @Override
                            public void callback(Object result) {
                                JsonArray scores = new JsonArray();
                                JsonObject score = new JsonObject();
                                score.addProperty("id", "" + gameId);
                                score.addProperty("score", "" + result);
                                scores.add(score);
                                JsonObject hiScoreUpdate = new JsonObject();
                                hiScoreUpdate.add("gameHiScore", scores);
                                UnityHelper.unitySendMessage("_OnHiScoreUpdate", hiScoreUpdate.toString());
                            }
                        });
                    }
                } else {
                    Toast.makeText(activity, "Undefined gameId: " + gameId, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Open game leaderboard. If player is not signed in, sign in will be
     * attempted and if successful leaderboard will be shown. If sign in
     * fails the <code>_NativeDialogCancelled</code> back-call will be
     * invoked.
     *
     * @param gameId id of game
     */
    @UnityCallback
    public void openLeaderboard(final int gameId) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                lateInit();

                final Integer lbId = gameCenterGameIds.get(gameId);

                // Set before the checks so that a sign-out event during the open is reported as
                // cancelled. Each failure branch below clears it again.
                openingLeaderboard = true;

                if (lbId != null) {
                    // A missing game center is reported to Unity as a cancelled dialog.
                    if (gameCenter == null) {
                        UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
                        openingLeaderboard = false;
                        return;
                    }
                    // When the backend reports that sign-in is required, the Unity game id, not
                    // the resource id, is saved. The sign-in event can then call openLeaderboard
                    // again with it.
                    boolean signInRequired = gameCenter.showLeaderboards(activity.getString(lbId));
                    if (signInRequired) {
                        openLeaderboardsAfterSignInId = gameId;
                    }
                } else {
                    UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
                    openingLeaderboard = false;

                    Toast.makeText(activity, "Undefined gameId: " + gameId, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Open achievements for the game. If player is not signed in, sign in
     * will be attempted and if successful, list of achievements will be
     * shown. If sign in fails the <code>_NativeDialogCancelled</code>
     * back-call will be invoked.
     */
    @UnityCallback
    public void openAchievements() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                lateInit();

                if (gameCenter == null) {
                    UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
                    return;
                }

                // Unlike in openLeaderboard, this flag is set only after the null check, so a
                // missing backend leaves it unchanged.
                openingAchievements = true;

                boolean signInRequired = gameCenter.showAchievements();
                // Assigned rather than only set, so an open that needs no sign-in cancels an
                // earlier pending replay.
                openAchievementsAfterSignIn = signInRequired;
            }
        });
    }

    /**
     * Unlock achievement with specified id.
     *
     * @param achId achievement id
     */
    @UnityCallback
    public void unlockAchievement(final int achId) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                lateInit();

                Integer ach = gameCenterAchIds.get(achId);
                if (ach != null) {
                    if (gameCenter != null) {
                        gameCenter.unlockAchievement(ach);
                    }
                } else {
                    Toast.makeText(activity, "Undefined achId: " + achId, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Uses the same lookup as unlockAchievement; incdiv and incscaler reach the backend unchanged.
     */
    @UnityCallback
    public void incrementAchievement(final int achId, final int incdiv, final float incscaler) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                lateInit();

                Integer ach = gameCenterAchIds.get(achId);
                if (ach != null) {
                    if (gameCenter != null) {
                        gameCenter.incrementAchievement(ach, incdiv, incscaler);
                    }
                } else {
                    Toast.makeText(activity, "Undefined achId: " + achId, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Mirrors incrementAchievement but calls setAchievementSteps with the same arguments.
     */
    @UnityCallback
    public void setAchievementSteps(final int achId, final int incdiv, final float incscaler) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                lateInit();

                Integer ach = gameCenterAchIds.get(achId);
                if (ach != null) {
                    if (gameCenter != null) {
                        gameCenter.setAchievementSteps(ach, incdiv, incscaler);
                    }
                } else {
                    Toast.makeText(activity, "Undefined achId: " + achId, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Is Google Play Games installed.
     *
     * @return if game installed
     */
    @UnityCallback
    public boolean isGameCenterAppInstalled() {
        // Returns false before lateInit has created a Google backend. The instanceof test also
        // rejects null. The Play Games app check runs only after package eligibility and Play
        // services availability pass.
        return gameCenter != null
                && gameCenter instanceof GoogleGameCenter
                && Util.isPackageEligible(activity, activity.getPackageName())
                && (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS)
                && Util.isAppInstalled(activity, "com.google.android.play.games");
    }

    /**
     * Acts only for a signed-in Google backend. Player stats load asynchronously with the reload
     * flag true, and the callback turns a successful result into a single analytics event.
     */
    public void logPlayerStats() {
        if (gameCenter != null
                && gameCenter instanceof GoogleGameCenter
                && gameCenter.isSignedIn()) {
            try {
                final GoogleGameCenter googleGameCenter = (GoogleGameCenter)gameCenter;
                final PendingResult<Stats.LoadPlayerStatsResult> result = Games.Stats.loadPlayerStats(
                        googleGameCenter.getApiClient(), true);

                result.setResultCallback(new ResultCallback<Stats.LoadPlayerStatsResult>() {
                    @Override
                    public void onResult(final Stats.LoadPlayerStatsResult loadPlayerStatsResult) {
                        if (loadPlayerStatsResult.getStatus().isSuccess()) {
                            final PlayerStats playerStats = loadPlayerStatsResult.getPlayerStats();

                            // A failed status or null stats logs nothing. Otherwise the ten stat
                            // values are packed into one JSON string under the "data" param of an
                            // event built with "user-info" and "player-stats".
                            if (playerStats != null) {
                                try {
                                    final BigQueryEvent.Builder builder = new BigQueryEvent.Builder("user-info", "player-stats");

                                    final JSONObject data = new JSONObject();
                                    data.put("averageSessionLength", playerStats.getAverageSessionLength());
                                    data.put("churnProbability", playerStats.getChurnProbability());
                                    data.put("daysSinceLastPlayed", playerStats.getDaysSinceLastPlayed());
                                    data.put("numberOfPurchases", playerStats.getNumberOfPurchases());
                                    data.put("numberOfSessions", playerStats.getNumberOfSessions());
                                    data.put("sessionPercentile", playerStats.getSessionPercentile());
                                    data.put("spendPercentile", playerStats.getSpendPercentile());
                                    data.put("spendProbability", playerStats.getSpendProbability());
                                    data.put("highSpenderProbability", playerStats.getHighSpenderProbability());
                                    data.put("totalSpendNext28Days", playerStats.getTotalSpendNext28Days());
                                    builder.addParam("data", data.toString());

                                    activity.getBqTracker().addEvent(builder.build(activity));
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                });
            } catch (final Exception e) {
                // Failures while starting the load are printed and otherwise ignored, like
                // failures while building the event.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onEvent(int eventId, Object data) {
        switch (eventId) {

            // On the sign-in event, a pending leaderboard or achievements open is replayed through
            // the normal public method, which posts its own runnable. The pending markers and
            // opening flags are then cleared.
            case -501:
                signedIn = true;
                UnityHelper.unitySendMessage("_OnSignIn", "");

                if (openLeaderboardsAfterSignInId != -1) {
                    openLeaderboard(openLeaderboardsAfterSignInId);
                    openLeaderboardsAfterSignInId = -1;
                }

                if (openAchievementsAfterSignIn) {
                    openAchievements();
                    openAchievementsAfterSignIn = false;
                }

                openingLeaderboard = false;
                openingAchievements = false;
                break;
            // On the sign-out event, pending replays are dropped. If an open was in progress, for
            // example openAchievements set openingAchievements and sign-out arrived before
            // sign-in, Unity receives "_NativeDialogCancelled".
            case -500:
                signedIn = false;
                UnityHelper.unitySendMessage("_OnSignOut", "");

                openAchievementsAfterSignIn = false;
                openLeaderboardsAfterSignInId = -1;

                if (openingLeaderboard || openingAchievements) {
                    UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
                }

                openingLeaderboard = false;
                openingAchievements = false;
                break;
            // These three ids are only queued while gameCenter is null; after lateInit, this class
            // takes no action on them.
            case -5:
            case -3:
            case -1:
                // Queue events until the game center is created in lateInit().
                if (gameCenter == null) {
                    preInitEvents.add(new EventPair(eventId, data));
                }
                break;
            default:
                // Any id not registered in the constructor is rejected with an exception.
                throw new IllegalStateException("Unknown eventId=" + eventId);
        }
    }
}

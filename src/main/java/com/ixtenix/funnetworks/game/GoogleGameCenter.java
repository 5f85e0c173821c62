/*
 * Connects the game's achievements, leaderboards and sign-in to Google Play Games through a
 * GameHelper, driven by lifecycle events from the EventBus. The constructor only subscribes;
 * gameHelper is created when the create event reaches onEvent, so that event must come before any
 * other call here. Start, stop and activity-result events are passed on to the helper. Sign-in
 * outcomes come back through the GameHelperListener methods, which fire -500 on failure and -501
 * on success on the same bus. Achievement and score calls act only while the API client is
 * connected, and unlock and submit also log to Analytics whether the player was signed in.
 */
package com.ixtenix.funnetworks.game;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

public class GoogleGameCenter implements GameCenter, GameHelper.GameHelperListener, EventListener {

    /**
     * Used to open both the achievements and the leaderboards screens, so onActivityResult can
     * tell when one of those screens returns.
     */
    private static final int REQUEST_CODE = 5001;

    /**
     * Null until onCreate runs, so every method that uses it depends on the create event having
     * arrived first.
     */
    protected GameHelper gameHelper;
    private Activity activity;
    private final EventBus eventBus;

    /**
     * Any event id other than these five makes onEvent throw, so ids added here need a case there.
     */
    public GoogleGameCenter(final Activity activity, final EventBus eventBus) {
        this.activity = activity;
        this.eventBus = eventBus;
        // lifecycle events: -5 create, -3 start, -4 stop, -9 activity result, -6 destroy
        eventBus.addListener(-5, this);
        eventBus.addListener(-3, this);
        eventBus.addListener(-4, this);
        eventBus.addListener(-9, this);
        eventBus.addListener(-6, this);
    }
    
    public void onCreate() {
        // 1 = games client
        this.gameHelper = new GameHelper(this.activity, 1);
        this.gameHelper.enableDebugLog(true);
        this.gameHelper.setMaxAutoSignInAttempts(0);
        // Registers this object as the helper's listener, so onSignInSucceeded and onSignInFailed
        // turn sign-in results into bus events.
        this.gameHelper.setup(this);
    }

    public void onStart() {
        this.gameHelper.onStart(this.activity);
    }

    public void onStop() {
            this.gameHelper.onStop();
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 10001: reconnect required
        if ((requestCode == REQUEST_CODE) && (resultCode == 10001)) {
            this.gameHelper.disconnect();
            onSignInFailed();
        } else {
            this.gameHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final GoogleApiClient getApiClient() {
        return this.gameHelper.getApiClient();
    }

    private boolean isGoogleConnected() {
        // True only when the client exists and is connected; it reads the helper's field directly
        // rather than going through getApiClient.
        return !((this.gameHelper.apiClient == null) || !this.gameHelper.apiClient.isConnected());
    }

    public void beginUserInitiatedSignIn() {
        this.gameHelper.beginUserInitiatedSignIn();
    }

    @Override
    public void signOut() {
        this.gameHelper.signOut();
    }

    @Override
    public void onSignInFailed() {
        eventBus.fireEvent(-500);
    }

    @Override
    public void onSignInSucceeded() {
        eventBus.fireEvent(-501);
    }

    @Override
    public final boolean isSignedIn() {
        return !(this.gameHelper.getApiClient() == null || !this.gameHelper.getApiClient().isConnected());
    }

    @Override
    public final String getPlayerId() {
        String playerId = null;
        // Yields null when not signed in, and also when the lookup throws, since the exception is
        // only printed.
        if (isSignedIn()) {
            try {
                playerId = Games.Players.getCurrentPlayerId(this.gameHelper.getApiClient());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return playerId;
    }

    @Override
    public final boolean beginSignInIfNeeded() {
        // Returns true when it started a sign-in and false when already connected; the sign-in
        // result arrives later as a bus event.
        if (!isGoogleConnected()) {
            beginUserInitiatedSignIn();
            return true;
        }
        return false;
    }

    public void unlockAchievement(final int achievementId) {
        // achievementId is a string resource id, and its value is the Play Games achievement id.
        // Its entry name is read before the connection check so both Analytics paths can log it.
        String aid = activity.getResources().getResourceEntryName(achievementId);
        if (this.gameHelper.getApiClient().isConnected()) {
            try {
                Games.Achievements.unlock(this.gameHelper.getApiClient(), activity.getString(achievementId));
                // gcuser "1" is logged only when unlock returned without throwing; the return
                // skips the "0" log below.
                Analytics.logEvent("Achievement", "aid", aid, "gcuser", "1");
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached when the client is not connected or unlock threw.
        Analytics.logEvent("Achievement", "aid", aid, "gcuser", "0");
    }

    @Override
    public void incrementAchievement(int achievement, int steps, float oneNonReachedStepValue) {
        // Adds steps to the achievement's progress; when not connected or on an exception, nothing
        // is sent or logged.
        if (this.gameHelper.getApiClient().isConnected()) {
            try {
                Games.Achievements.increment(this.gameHelper.getApiClient(), activity.getString(achievement), steps);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void setAchievementSteps(int achievement, int steps, float oneNonReachedStepValue) {
        if (this.gameHelper.getApiClient().isConnected()) {
            try {
                // Unlike increment, this sets the progress to the given step count rather than
                // adding to it.
                Games.Achievements.setSteps(this.gameHelper.getApiClient(), activity.getString(achievement), steps);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void submitScore(final int leaderboardId, final long score, final long previousScore) {
        // Like unlockAchievement, the id is a string resource id, and Analytics gets its entry
        // name whether or not the score was sent.
        String lbid = activity.getResources().getResourceEntryName(leaderboardId);
        if (this.gameHelper.getApiClient().isConnected()) {
            try {
                Games.Leaderboards.submitScore(this.gameHelper.getApiClient(), activity.getString(leaderboardId), score);
                Analytics.logEvent("Leaderboard", "lbid", lbid, "gcuser", "1");

                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Analytics.logEvent("Leaderboard", "lbid", lbid, "gcuser", "0");
    }

    public void getScore(String leaderboardId, GameCenterCallback callback) {
        if (this.gameHelper.getApiClient().isConnected()) {
            try {
                // Here leaderboardId is already the Play Games id string, not a resource id as in
                // submitScore. The request runs in the background and answers through the callback
                // below.
                PendingResult<Leaderboards.LoadPlayerScoreResult> result = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(this.gameHelper.getApiClient(), leaderboardId, 2, 0);
                result.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                    @Override
                    public void onResult(Leaderboards.LoadPlayerScoreResult result) {
                        // The callback fires only for status code 0 with a non-null score, and
                        // gets the raw score as a boxed long. In every other case, including when
                        // not connected, it is never called.
                        if (result != null) {
                            if (result.getStatus().getStatusCode() == 0) {
                                if (result.getScore() != null) {
                                    callback.callback(result.getScore().getRawScore());
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final boolean showAchievements() {
        // Returns true when it started sign-in instead of opening the screen, and false when the
        // screen was opened.
        if (!isGoogleConnected()) {
            beginUserInitiatedSignIn();
            return true;
        }
        this.activity.startActivityForResult(Games.Achievements.getAchievementsIntent(this.gameHelper.getApiClient()), REQUEST_CODE);
        return false;
    }

    public final boolean showLeaderboards(final String leaderBoardId) {
        if (!isGoogleConnected()) {
            beginUserInitiatedSignIn();
            return true;
        }
        // A null leaderBoardId opens the list of all leaderboards; otherwise it opens the given
        // board.
        this.activity.startActivityForResult(leaderBoardId == null ? Games.Leaderboards.getAllLeaderboardsIntent(this.gameHelper.getApiClient()) : Games.Leaderboards.getLeaderboardIntent(this.gameHelper.getApiClient(), leaderBoardId), REQUEST_CODE);
        return false;
    }

    public void onEvent(int eventId, Object data) {
        switch (eventId) {
            case -5:
                onCreate();
                break;
            case -3:
                onStart();
                break;
            case -4:
                onStop();
                break;
            case -9:
                // The -9 event must carry an ActivityResult as its data, or this cast throws.
                ActivityResult result = (ActivityResult) data;
                onActivityResult(result.requestCode, result.resultCode, result.data);
                break;
            case -6:
                // gone with its activity: the next activity's game center answers from now on
                eventBus.removeListener(this);
                break;
            default:
                throw new IllegalStateException("Unknown eventId=" + eventId);
        }
    }
}

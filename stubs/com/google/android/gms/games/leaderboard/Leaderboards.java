/*
 * Stand-in for Google Play Games' leaderboards (the library is not served as a jar): each
 * leaderboard keeps the player's best score submitted; the time span and collection of a load are
 * not told apart.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

public class Leaderboards {

    public interface LoadPlayerScoreResult extends Result {
        /** Null when the player has no score on the leaderboard. */
        LeaderboardScore getScore();
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        SharedPreferences state = Games.state(client);
        if (!state.contains("score:" + leaderboardId) || state.getLong("score:" + leaderboardId, 0) < score) {
            state.edit().putLong("score:" + leaderboardId, score).commit();
        }
    }

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
            String leaderboardId, int span, int leaderboardCollection) {
        SharedPreferences state = Games.state(client);
        final LeaderboardScore score = state.contains("score:" + leaderboardId)
                ? new LeaderboardScore(state.getLong("score:" + leaderboardId, 0)) : null;
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
            @Override
            public Status getStatus() {
                return new Status(0);
            }

            @Override
            public LeaderboardScore getScore() {
                return score;
            }
        });
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        Games.state(client);
        return new Intent(Games.SHOW_LEADERBOARD);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return getAllLeaderboardsIntent(client).putExtra("leaderboardId", leaderboardId);
    }
}

/*
 * Stand-in for Google Play Games' entry point (the library is not served as a jar). The service is
 * not rebuilt: each call works on the state that GoogleApiClient keeps for the signed-in player, and
 * the Play Games screens are opened by action (SHOW_ACHIEVEMENTS, SHOW_LEADERBOARD with the
 * leaderboard id under "leaderboardId", or none for all leaderboards). A call on a client that is not
 * connected throws IllegalStateException.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.stats.Stats;

public final class Games {
    public static final String SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";

    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope();

    public static final PlayersApi Players = new PlayersApi();
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Stats Stats = new Stats();

    /** The connected player's service state. */
    public static SharedPreferences state(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return client.getContext().getSharedPreferences(GoogleApiClient.SERVICE_STATE, Context.MODE_PRIVATE);
    }

    /** Signs the player out of the game services; the client must then connect again. */
    public static PendingResult<Status> signOut(GoogleApiClient client) {
        state(client).edit().remove("player").commit();
        return new PendingResult<Status>(new Status(0));
    }

    public static final class PlayersApi {
        public String getCurrentPlayerId(GoogleApiClient client) {
            return state(client).getString("player", null);
        }
    }

    public static final class AchievementsApi {
        public void unlock(GoogleApiClient client, String id) {
            state(client).edit().putBoolean("unlocked:" + id, true).commit();
        }

        public void increment(GoogleApiClient client, String id, int steps) {
            SharedPreferences state = state(client);
            state.edit().putInt("steps:" + id, state.getInt("steps:" + id, 0) + steps).commit();
        }

        /** Steps only grow: a lower count than the current one changes nothing. */
        public void setSteps(GoogleApiClient client, String id, int steps) {
            SharedPreferences state = state(client);
            state.edit().putInt("steps:" + id, Math.max(steps, state.getInt("steps:" + id, 0))).commit();
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            state(client);
            return new Intent(SHOW_ACHIEVEMENTS);
        }
    }
}

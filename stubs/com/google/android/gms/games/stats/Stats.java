/*
 * Stand-in for Google Play Games' player statistics API (the library is not served as a jar): the
 * statistics come from the play sessions that GoogleApiClient recorded (its connections); purchases
 * are none, as the billing stand-in sells nothing.
 */
package com.google.android.gms.games.stats;

import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

public class Stats {

    public interface LoadPlayerStatsResult extends Result {
        PlayerStats getPlayerStats();
    }

    public PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient client, boolean forceReload) {
        SharedPreferences state = Games.state(client);
        long now = System.currentTimeMillis();
        int sessions = state.getInt("sessions", 0);
        long playTime = state.getLong("playTime", 0) + now - state.getLong("sessionStart", now);
        final PlayerStats stats = new PlayerStats(playTime / 60000f / Math.max(1, sessions),
                (int) ((now - state.getLong("previousSessionStart", now)) / (24 * 60 * 60 * 1000L)), 0, sessions);
        return new PendingResult<LoadPlayerStatsResult>(new LoadPlayerStatsResult() {
            @Override
            public Status getStatus() {
                return new Status(0);
            }

            @Override
            public PlayerStats getPlayerStats() {
                return stats;
            }
        });
    }
}

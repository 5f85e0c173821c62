/*
 * Stand-in for Google Play Games' leaderboard score (the library is not served as a jar).
 */
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {
    private final long rawScore;

    public LeaderboardScore(long rawScore) {
        this.rawScore = rawScore;
    }

    public long getRawScore() {
        return rawScore;
    }
}

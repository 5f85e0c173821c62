/*
 * Stand-in for Google Play Games' player statistics (the library is not served as a jar). Values
 * that the service does not know are UNSET_VALUE.
 */
package com.google.android.gms.games.stats;

public class PlayerStats {
    public static final float UNSET_VALUE = -1.0f;

    private final float averageSessionLength;
    private final int daysSinceLastPlayed;
    private final int numberOfPurchases;
    private final int numberOfSessions;

    public PlayerStats(float averageSessionLength, int daysSinceLastPlayed, int numberOfPurchases,
            int numberOfSessions) {
        this.averageSessionLength = averageSessionLength;
        this.daysSinceLastPlayed = daysSinceLastPlayed;
        this.numberOfPurchases = numberOfPurchases;
        this.numberOfSessions = numberOfSessions;
    }

    /** In minutes. */
    public float getAverageSessionLength() {
        return averageSessionLength;
    }

    public int getDaysSinceLastPlayed() {
        return daysSinceLastPlayed;
    }

    public int getNumberOfPurchases() {
        return numberOfPurchases;
    }

    public int getNumberOfSessions() {
        return numberOfSessions;
    }

    // The service's predictions: this stand-in makes none.

    public float getChurnProbability() {
        return UNSET_VALUE;
    }

    public float getSessionPercentile() {
        return UNSET_VALUE;
    }

    public float getSpendPercentile() {
        return UNSET_VALUE;
    }

    public float getSpendProbability() {
        return UNSET_VALUE;
    }

    public float getHighSpenderProbability() {
        return UNSET_VALUE;
    }

    public float getTotalSpendNext28Days() {
        return UNSET_VALUE;
    }
}

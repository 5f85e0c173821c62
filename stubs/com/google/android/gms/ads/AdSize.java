/*
 * Stand-in for the Google Mobile Ads banner size (Play services ads are not served as a jar): the two
 * sizes the banner provider asks for, in dp.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    final int height;

    private AdSize(int width, int height) {
        this.height = height;
    }
}

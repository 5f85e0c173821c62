/*
 * Stand-in for Google Play services' availability check (the library is not served as a jar).
 * Play services here are the game-services stand-in of com.google.android.gms.games, which is
 * always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}

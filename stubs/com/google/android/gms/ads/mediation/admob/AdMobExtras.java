/*
 * Stand-in for the Google Mobile Ads AdMob network extras (a bundle of extra request parameters).
 * With no ad server here, nothing reads them.
 */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {

    public AdMobExtras(Bundle extras) {
    }
}

/*
 * Stand-in for the Google Mobile Ads request and its builder. There is no ad server here, so the
 * request carries nothing the stand-in views read; its error codes are the ones the listener reports.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public final class AdRequest {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addNetworkExtras(AdMobExtras extras) {
            return this;
        }

        /** Test ads and other ads look the same here. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

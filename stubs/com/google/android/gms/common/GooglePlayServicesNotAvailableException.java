/*
 * Stand-in for Google Play services' exception (the library is not served as a jar): Play
 * services are absent here.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}

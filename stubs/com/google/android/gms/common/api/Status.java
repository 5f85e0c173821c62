/*
 * Stand-in for Google Play services' status of a call (the library is not served as a jar): code 0
 * is success.
 */
package com.google.android.gms.common.api;

public class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}

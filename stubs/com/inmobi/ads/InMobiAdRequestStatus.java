/*
 * Stand-in for the InMobi SDK's ad request status, handed to the listeners when a load fails.
 */
package com.inmobi.ads;

public final class InMobiAdRequestStatus {

    public enum StatusCode {
        NO_FILL,
        REQUEST_INVALID
    }

    private final StatusCode statusCode;

    public InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }
}

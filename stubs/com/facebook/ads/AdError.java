/*
 * Stand-in for the Facebook Audience Network ad error, handed to AdListener.onError. The shared
 * errors are single objects, so callers compare them by reference.
 */
package com.facebook.ads;

public final class AdError {

    public static final AdError NO_FILL = new AdError(1001, "No fill");
    public static final AdError INTERNAL_ERROR = new AdError(2001, "Internal error");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

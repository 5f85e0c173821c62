/*
 * Stand-in for the MoPub SDK's error codes, handed to the listeners when a load fails.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    MISSING_AD_UNIT_ID
}

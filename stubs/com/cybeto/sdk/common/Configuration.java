/*
 * Stand-in for the Bee7 SDK's configuration com.cybeto.sdk.common.Configuration: only the kinds of events
 * the backend can ask the SDK to record.
 */
package com.cybeto.sdk.common;

public class Configuration {
    public enum EventType {
        REWARD, ADVERTISER_SESSION, PUBLISHER_SESSION, OFFERING, OFFERING_EXTRAS_1, OFFERING_EXTRAS_2,
        VIDEO_PREQUALIFICATION, VIDEO_PREQUALIFICATION_EXTRAS, CLIENT_SERVICE, CLICK_URL, BANNER_NOTIFICATION,
        VIDEO_AD_UNIT
    }
}

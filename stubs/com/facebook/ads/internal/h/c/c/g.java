/*
 * Stand-in for Facebook Audience Network's internal video player state (com.facebook.ads.internal.h.c.c.g).
 */
package com.facebook.ads.internal.h.c.c;

public enum g {
    IDLE, PREPARING, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED, ERROR
}

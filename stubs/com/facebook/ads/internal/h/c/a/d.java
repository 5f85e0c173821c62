/*
 * Stand-in for a Facebook Audience Network internal video event (com.facebook.ads.internal.h.c.a): playback time update.
 */
package com.facebook.ads.internal.h.c.a;

public class d extends com.facebook.ads.internal.e.a_2 {
}

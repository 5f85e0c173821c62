/*
 * Stand-in for a Facebook Audience Network internal video event (com.facebook.ads.internal.h.c.a): playback paused.
 */
package com.facebook.ads.internal.h.c.a;

public class a_2 extends com.facebook.ads.internal.e.a_2 {
}

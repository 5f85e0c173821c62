/*
 * Stand-in for a Facebook Audience Network internal video event (com.facebook.ads.internal.h.c.a): playback started.
 */
package com.facebook.ads.internal.h.c.a;

public class c extends com.facebook.ads.internal.e.a_2 {
}

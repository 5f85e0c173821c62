/*
 * Stand-in for Facebook Audience Network's internal event base type (com.facebook.ads.internal.e): what
 * the video player posts on its event bus.
 */
package com.facebook.ads.internal.e;

public abstract class a_2 {
}

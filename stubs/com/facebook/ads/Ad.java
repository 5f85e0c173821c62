/*
 * Stand-in for the Facebook Audience Network ad: what the listener's callbacks are about.
 */
package com.facebook.ads;

public interface Ad {

    void destroy();
}

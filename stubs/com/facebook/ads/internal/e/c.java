/*
 * Stand-in for Facebook Audience Network's internal event subscriber (com.facebook.ads.internal.e.c):
 * a() names the event class it wants, b() receives each such event.
 */
package com.facebook.ads.internal.e;

public abstract class c<T extends a_2> {
    public abstract Class<T> a();

    public abstract void b(a_2 event);
}

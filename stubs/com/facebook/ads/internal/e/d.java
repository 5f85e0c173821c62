/*
 * Stand-in for Facebook Audience Network's internal event bus (com.facebook.ads.internal.e): a(c) subscribes,
 * a(event) hands the event to every subscriber of its class.
 */
package com.facebook.ads.internal.e;

import java.util.ArrayList;
import java.util.List;

public class d {
    private final List<c<?>> subscribers = new ArrayList<c<?>>();

    public void a(c<?> subscriber) {
        subscribers.add(subscriber);
    }

    public void a(a_2 event) {
        for (c<?> subscriber : new ArrayList<c<?>>(subscribers)) {
            if (subscriber.a().isInstance(event)) {
                subscriber.b(event);
            }
        }
    }
}

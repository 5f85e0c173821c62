/*
 * Stand-in for Google Cloud Messaging's client library (not served). Push registration is a Google
 * service that is not rebuilt: the request is accepted and no registration id ever arrives.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
    }

    public static void unregister(Context context) {
    }
}

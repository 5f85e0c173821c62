/*
 * Stand-in for Google Cloud Messaging's client library (not served): the base of the app's GCM
 * service. It turns what the push service hands the app (a registration id, an unregistration,
 * an error, a message) into the callbacks the app implements, on the service's worker thread.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(EXTRA_ERROR)) {
                onError(context, intent.getStringExtra(EXTRA_ERROR));
            } else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
                onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
            } else {
                onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);
}

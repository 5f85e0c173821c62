/*
 * Stand-in for Amazon Device Messaging (not served): the base of the app's ADM message handler.
 * It turns what the push service hands the app (a registration id, an unregistration, an error,
 * a message) into the callbacks the app implements, on the service's worker thread.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(EXTRA_ERROR)) {
                onRegistrationError(intent.getStringExtra(EXTRA_ERROR));
            } else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
                onUnregistered(intent.getStringExtra(EXTRA_UNREGISTERED));
            } else {
                onRegistered(intent.getStringExtra(EXTRA_REGISTRATION_ID));
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        }
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onMessage(Intent intent);
}

/*
 * Receives GCM callbacks for registration, unregistration, errors and incoming messages, and
 * passes each one straight to PushHandler. Registration ids are prefixed with "GCM|" first.
 */
package com.ixtenix.funnetworks.push;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

public class GcmIntentService extends GCMBaseIntentService {

	public GcmIntentService() {
		// GCM sender ID
	    super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		// The prefix marks the id as a GCM token, so the same handler can take tokens from other
		// routes.
		PushHandler.onRegistered(context, "GCM|" + regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		PushHandler.onUnregistered(context, "GCM|" + regId);
	}

	@Override
	protected void onError(Context context, String errorId) {
		PushHandler.onError(context, errorId);
	}
	
	@Override
	public void onMessage(Context context, Intent intent) {
		PushHandler.onMessage(context, intent);
	}
}

package com.ixtenix.funnetworks.push;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;

/**
 * The ADM counterpart of {@link GcmIntentService}: hands what Amazon Device Messaging delivers
 * (after PushHandler's {@code new ADM(activity).startRegister()}) on to PushHandler.
 */
public class AdmMessageHandler extends ADMMessageHandlerBase {

	public AdmMessageHandler() {
		super(AdmMessageHandler.class.getName());
	}

	@Override
	protected void onRegistered(String registrationId) {
		// The "ADM|" prefix tells the backend which push service issued the token, as "GCM|" does.
		PushHandler.onRegistered(this, "ADM|" + registrationId);
	}

	@Override
	protected void onUnregistered(String registrationId) {
		PushHandler.onUnregistered(this, "ADM|" + registrationId);
	}

	@Override
	protected void onRegistrationError(String errorId) {
		PushHandler.onError(this, errorId);
	}

	@Override
	protected void onMessage(Intent intent) {
		PushHandler.onMessage(this, intent);
	}
}

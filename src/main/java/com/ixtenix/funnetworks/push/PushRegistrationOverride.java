package com.ixtenix.funnetworks.push;

import android.app.Activity;

/**
 * Registers for push messages in place of GCM and ADM when one is installed.
 */
public interface PushRegistrationOverride {
	void register(Activity activity);

	void unregister(Activity activity);
}

/*
 * Handles cancelling the reward push dialog. It unregisters push, stores notifications as off,
 * marks the question as asked so askForNotifications skips it until the ask-again start, and
 * reports onCancel to the callback when one is set.
 */
package com.ixtenix.funnetworks.push;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;

class PushNotificationsDismissCancelListener implements DialogInterface.OnCancelListener {

	YesNoDialogCallback callback;
	PushNotifications owner;
	SharedPreferences settingsPrefs;
	SharedPreferences askedPrefs;

	@Override
	public void onCancel(DialogInterface dialog) {
		PushHandler.unregister(owner.activity);
		Editor ed = settingsPrefs.edit();
		ed.putBoolean("notifications", false);
		ed.commit();

		ed = askedPrefs.edit();
		ed.putBoolean("askedNotifications", true);
		ed.commit();

		if (callback != null) {
			callback.onCancel();
		}
	}
}

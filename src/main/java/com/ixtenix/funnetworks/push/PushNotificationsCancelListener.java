/*
 * Handles cancelling the plain yes/no push dialog as a refusal. It unregisters push, stores
 * notifications as off, marks the question as asked, and then reports onCancel to the callback
 * when one is set. askForNotifications fills all four fields before the dialog is shown.
 */
package com.ixtenix.funnetworks.push;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;

class PushNotificationsCancelListener implements DialogInterface.OnCancelListener {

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

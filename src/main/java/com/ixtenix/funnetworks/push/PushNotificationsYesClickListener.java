/*
 * Handles the positive button of the yes/no push dialog. It registers for push, stores
 * notifications as on, marks the question as asked so askForNotifications returns false from then
 * on, and reports onYes when a callback is set.
 */
package com.ixtenix.funnetworks.push;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;

class PushNotificationsYesClickListener implements DialogInterface.OnClickListener {

	YesNoDialogCallback callback;
	PushNotifications owner;
	SharedPreferences settingsPrefs;
	SharedPreferences askedPrefs;

	@Override
	public void onClick(DialogInterface dialog, int which) {

		PushHandler.register(owner.activity);
		Editor ed = settingsPrefs.edit();
		ed.putBoolean("notifications", true);
		ed.commit();

		ed = askedPrefs.edit();
		ed.putBoolean("askedNotifications", true);
		ed.commit();

		if (callback != null) {
			callback.onYes();
		}
	}
}

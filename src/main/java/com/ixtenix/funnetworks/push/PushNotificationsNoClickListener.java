/*
 * Handles the negative button of the yes/no push dialog. It unregisters push, stores notifications
 * as off, marks the question as asked so askForNotifications stops asking until the ask-again
 * start, and reports onNo when a callback is set.
 */
package com.ixtenix.funnetworks.push;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;

class PushNotificationsNoClickListener implements DialogInterface.OnClickListener {

	YesNoDialogCallback callback;
	PushNotifications owner;
	SharedPreferences settingsPrefs;
	SharedPreferences askedPrefs;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PushHandler.unregister(owner.activity);
		Editor ed = settingsPrefs.edit();
		ed.putBoolean("notifications", false);
		ed.commit();

		ed = askedPrefs.edit();
		ed.putBoolean("askedNotifications", true);
		ed.commit();

		if (callback != null) {
			callback.onNo();
		}
	}
}

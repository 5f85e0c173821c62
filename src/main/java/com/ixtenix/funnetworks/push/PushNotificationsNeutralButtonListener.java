/*
 * Handles the neutral button of the reward push dialog as acceptance. It registers for push,
 * stores notifications as on, marks the question as asked, then reports onYes to any callback and
 * dismisses the dialog it is given. askForNotifications fills the fields beforehand.
 */
package com.ixtenix.funnetworks.push;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;

class PushNotificationsNeutralButtonListener implements O7AlertDialogView.OnNeutralButtonListener {

	YesNoDialogCallback callback;
	PushNotifications owner;
	SharedPreferences settingsPrefs;
	SharedPreferences askedPrefs;

	@Override
	public void onNeutralButton(Dialog dialog) {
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

		dialog.dismiss();
	}

}

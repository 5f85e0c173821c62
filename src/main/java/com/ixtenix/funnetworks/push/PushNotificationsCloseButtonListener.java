/*
 * Handles the close button of the reward push dialog as a refusal. It unregisters push, turns the
 * notifications setting off and marks the question as asked. It then reports onNo to any callback
 * and dismisses the dialog it is given. askForNotifications fills the fields beforehand.
 */
package com.ixtenix.funnetworks.push;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;

class PushNotificationsCloseButtonListener implements O7AlertDialogView.OnCloseButtonListener {

	YesNoDialogCallback callback;
	PushNotifications owner;
	SharedPreferences settingsPrefs;
	SharedPreferences askedPrefs;

	@Override
	public void onCloseButton(Dialog dialog) {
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
		dialog.dismiss();
	}
}

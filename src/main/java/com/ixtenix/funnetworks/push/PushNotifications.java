package com.ixtenix.funnetworks.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.view.View;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.ui.dialog.O7Dialog;
import com.ixtenix.funnetworks.ui.dialog.O7PushDialogView;

public class PushNotifications {

	private static final int ASK_AGAIN_AFTER_N_STARTS = 3;

	private static final long GCM_REREGISTER_INTERVAL_MILLIS = 7l * 24l * 60l * 60l * 1000l; // 7 days

	final Activity activity;

	private static boolean initialized = false;

	private int rewardIconRid = -1;

	private int rewardAmount = 0;

	public PushNotifications(Activity activity) {
		this.activity = activity;
	}

	public void reRegister() {
		reRegister(activity, false);
	}

	/**
	 * Same as {@link #reRegister()} but does not need a PushNotifications
	 * instance.
	 * 
	 * @param activity
	 *            activity used to access the preferences
	 * @param force
	 *            register again even if the re-register interval has not
	 *            passed yet
	 */
	public static void reRegister(Activity activity, boolean force) {
		// Notifications are on only if the user enabled them in the settings screen; the flag
		// defaults to false, so nothing is registered until that choice is stored.
		SharedPreferences settingsPrefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);

		if (Build.VERSION.SDK_INT >= 8 && settingsPrefs.getBoolean("notifications", false)) {

			SharedPreferences bsbPrefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);

			// Registration is refreshed only once a "pnp" entry exists in the "prefs" file;
			// without it this method does nothing.
			if (bsbPrefs.contains("pnp")) {

				long now = System.currentTimeMillis();
				long lastRegistrationTs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE).getLong("notificationsRegistrationTs", 0);

				// A stored timestamp of 0 means no registration has been recorded yet, so register
				// at once.
				if (lastRegistrationTs > 0) {

					// Re-register once at least seven days have passed since the last
					// registration, or whenever force is set.
					if ((now - lastRegistrationTs >= GCM_REREGISTER_INTERVAL_MILLIS) || force) {
						updateNotificationRegistrationTs(activity);
					}

				} else {
					updateNotificationRegistrationTs(activity);
				}

			}
		}
	}

	public void updateNotificationRegistrationTs() {
		updateNotificationRegistrationTs(activity);
	}

	/**
	 * Same as {@link #updateNotificationRegistrationTs()} but does not need a
	 * PushNotifications instance.
	 * 
	 * @param activity
	 *            activity used for registering and storing the timestamp
	 */
	public static void updateNotificationRegistrationTs(Activity activity) {
		// The timestamp is written after register() is called, so the next interval counts from
		// this call even if registration later fails.
		PushHandler.register(activity);
		Editor ed = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE).edit();
		ed.putLong("notificationsRegistrationTs", System.currentTimeMillis());
		ed.commit();
	}

	/**
	 * @param rid
	 *            resource id of the reward icon image
	 */
	public void setRewardIconRID(int rid) {
		this.rewardIconRid = rid;
	}

	/**
	 * @param amount
	 *            reward amount
	 */
	public void setRewardAmount(int amount) {
		rewardAmount = amount;
	}

	public void countAppStarts() {
		SharedPreferences prefs = activity.getSharedPreferences("PushNotifications", Activity.MODE_PRIVATE);
		int startCount = prefs.getInt("numStarts", 0);
		// The count stops at ASK_AGAIN_AFTER_N_STARTS + 1 (4), so numStarts never grows past 4 and
		// the stored int cannot overflow.
		if (startCount < ASK_AGAIN_AFTER_N_STARTS + 1) {
			Editor edit = prefs.edit();
			startCount++;
			edit.putInt("numStarts", startCount).commit();
		}
	}

	/**
	 * Asks whether to turn push notifications on, while the backend offers them ("pnp" in
	 * "prefs"): when the question has not been answered yet, and once more on the
	 * ASK_AGAIN_AFTER_N_STARTS-th start (see countAppStarts) while they are still off. With a
	 * reward set, the push dialog shows it and its neutral button accepts; otherwise a yes/no
	 * dialog asks. The answer is stored by the PushNotifications*Listener classes.
	 *
	 * @param callback
	 *            told the answer; may be null
	 * @return true if the dialog was shown
	 */
	public boolean askForNotifications(YesNoDialogCallback callback) {
		SharedPreferences settingsPrefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
		SharedPreferences askedPrefs = activity.getSharedPreferences("PushNotifications", Activity.MODE_PRIVATE);
		boolean askAgain = askedPrefs.getInt("numStarts", 0) == ASK_AGAIN_AFTER_N_STARTS && !settingsPrefs.getBoolean("notifications", false);
		if (!activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE).contains("pnp")
				|| (askedPrefs.getBoolean("askedNotifications", false) && !askAgain)) {
			return false;
		}

		if (rewardIconRid != -1 && rewardAmount > 0) {
			PushNotificationsNeutralButtonListener yes = new PushNotificationsNeutralButtonListener();
			yes.callback = callback;
			yes.owner = this;
			yes.settingsPrefs = settingsPrefs;
			yes.askedPrefs = askedPrefs;
			PushNotificationsCloseButtonListener no = new PushNotificationsCloseButtonListener();
			no.callback = callback;
			no.owner = this;
			no.settingsPrefs = settingsPrefs;
			no.askedPrefs = askedPrefs;
			PushNotificationsDismissCancelListener cancel = new PushNotificationsDismissCancelListener();
			cancel.callback = callback;
			cancel.owner = this;
			cancel.settingsPrefs = settingsPrefs;
			cancel.askedPrefs = askedPrefs;

			O7PushDialogView view = (O7PushDialogView) View.inflate(activity, R.layout.o7_dialog_push, null);
			view.setTitle(R.string.dialog_push_subscribe_title);
			view.setMessage(R.string.dialog_push_subscribe_text);
			view.setPushRewardAmountAndIcon(rewardAmount, rewardIconRid);
			view.setOnNeutralButtonListener(yes);
			view.setOnCloseButtonListener(no);
			O7Dialog dialog = new O7Dialog(view);
			dialog.setOnCancelListener(cancel);
			view.init(dialog);
			dialog.show();
		} else {
			PushNotificationsYesClickListener yes = new PushNotificationsYesClickListener();
			yes.callback = callback;
			yes.owner = this;
			yes.settingsPrefs = settingsPrefs;
			yes.askedPrefs = askedPrefs;
			PushNotificationsNoClickListener no = new PushNotificationsNoClickListener();
			no.callback = callback;
			no.owner = this;
			no.settingsPrefs = settingsPrefs;
			no.askedPrefs = askedPrefs;
			PushNotificationsCancelListener cancel = new PushNotificationsCancelListener();
			cancel.callback = callback;
			cancel.owner = this;
			cancel.settingsPrefs = settingsPrefs;
			cancel.askedPrefs = askedPrefs;

			new AlertDialog.Builder(activity)
					.setTitle(R.string.notifications_dialog_title)
					.setMessage(R.string.notifications_dialog)
					.setPositiveButton(R.string.yes, yes)
					.setNegativeButton(R.string.no, no)
					.setOnCancelListener(cancel)
					.show();
		}
		return true;
	}

}

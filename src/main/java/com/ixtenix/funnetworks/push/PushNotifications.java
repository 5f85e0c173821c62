package com.ixtenix.funnetworks.push;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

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

}

package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links and the action URIs that push messages and promotions carry.
 */
public class ActionUtils {

	/** Opens the URI outside the app (browser, store); false when nothing can open it. */
	public static boolean openUri(Activity activity, Uri uri) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Runs an action URI passed to the app (e.g. from a push message) by opening it. */
	public static boolean processAction(Activity activity, Uri uri) {
		return openUri(activity, uri);
	}

	/** Opens the URI outside the app for a result that comes back with the request code. */
	public static boolean openUriForResult(Activity activity, Uri uri, int requestCode) {
		try {
			activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), requestCode);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}

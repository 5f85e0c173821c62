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
		return start(activity, new Intent(Intent.ACTION_VIEW, uri), -1);
	}

	/** Runs an action URI passed to the app (e.g. from a push message) by opening it. */
	public static boolean processAction(Activity activity, Uri uri) {
		return openUri(activity, uri);
	}

	/** Opens the URI outside the app for a result that comes back with the request code. */
	public static boolean openUriForResult(Activity activity, Uri uri, int requestCode) {
		return start(activity, new Intent(Intent.ACTION_VIEW, uri), requestCode);
	}

	/** Starts the activity, for a result when the request code is 0 or more; false when nothing can open it. */
	private static boolean start(Activity activity, Intent intent, int requestCode) {
		try {
			if (requestCode >= 0) {
				activity.startActivityForResult(intent, requestCode);
			} else {
				activity.startActivity(intent);
			}
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Hands the files to an e-mail app as attachments, with the address (when given), subject and
	 * text filled in; the chooser's result comes back with the request code.
	 */
	public static void sendEmailWithFileAttachments(Activity activity, String email, String subject, String text,
			String[] filePaths, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("message/rfc822");
		if (email != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		java.util.ArrayList<Uri> attachments = new java.util.ArrayList<Uri>();
		for (String path : filePaths) {
			attachments.add(Uri.fromFile(new java.io.File(path)));
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
		activity.startActivityForResult(Intent.createChooser(intent, subject), requestCode);
	}

	/**
	 * Opens an action URI: an sms/smsto URI as a message to send, any other in a viewer. The
	 * callback adjusts the intent first; a request code of 0 or more opens it for a result. When
	 * nothing can open it, onFailure runs (when given) and NONE comes back.
	 */
	public static ActionOpenType openAction(Activity activity, Uri uri, IntentCallback callback,
			Runnable onFailure, int requestCode) {
		boolean message = "sms".equals(uri.getScheme()) || "smsto".equals(uri.getScheme());
		Intent intent = new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
		if (callback != null) {
			callback.setProperties(intent);
		}
		if (start(activity, intent, requestCode)) {
			return message ? ActionOpenType.O7MSG : ActionOpenType.VIEW;
		}
		if (onFailure != null) {
			onFailure.run();
		}
		return ActionOpenType.NONE;
	}
}

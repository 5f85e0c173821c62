/*
 * Registers and unregisters the device for push through one of three routes, reports registration
 * to a REST endpoint, and turns incoming message bundles into notifications. register and
 * unregister can open a progress dialog, and the asynchronous callbacks onRegistered,
 * onUnregistered and onError close it through the shared static field. onMessage builds and posts
 * a notification, stores received flags in the "prefs" file, sends a broadcast limited to the
 * app's own package, and queues a BigQuery event in BQEventQueue.
 */
package com.ixtenix.funnetworks.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Window;
import android.widget.ProgressBar;

import com.amazon.device.messaging.ADM;
import com.google.android.gcm.GCMRegistrar;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.net.URLEncoder;
import java.util.TimeZone;

import org.json.JSONException;

public class PushHandler {

	public static final String TAG = PushHandler.class.getName();
	/**
	 * This preferences file stores the accumulated notification text for each group, keyed by the
	 * group number as a string.
	 */
	public static final String EXPANDED_NOTIFICATIONS = "expandedNotifications";
	
	/**
	 * Grouped notifications are posted with this id plus the group number, so a new message in a
	 * group replaces the one shown before.
	 */
	public static final int NOTIFICATION_ID = 1232;
	
	/**
	 * Holds a single observer; registering another one replaces it, and every callback checks it
	 * for null.
	 */
	private static PushRegistrationObserver observer;
	public static void registerObserver(PushRegistrationObserver ob) {
		observer = ob;
	}
	public static void unregisterObserver() {
		observer = null;
	}
	/**
	 * When set, this override takes precedence over both GCM and ADM in register and unregister.
	 */
	private static PushRegistrationOverride registrationOverride;
	public static void setPushRegOverride(PushRegistrationOverride ov) {
		registrationOverride = ov;
	}
		
	/**
	 * Holds the dialog shown most recently; dismissProgress acts only on this reference.
	 */
	private static Dialog progressDialog;
	
	public static void register(Activity activity) {
		register(activity, false);
	}
	public static void unregister(Activity activity) {
		unregister(activity, false);
	}
	/**
	 * Routes are tried in this order: the override, then GCM when the ADM class cannot be loaded,
	 * then ADM. The result arrives later through onRegistered or onError, which close the dialog;
	 * the catch closes it only when the start call itself throws.
	 */
	public static void register(Activity activity, boolean showProgress) {
		if (registrationOverride != null) {
			try {
				if (showProgress) {
					showImmersiveProgress(activity);
				}	
				registrationOverride.register(activity);
			} catch (Exception e) {
				e.printStackTrace();
				if (showProgress) {
					dismissProgress();
				}	
			}	
		} else if (!isAdmAvailable()) {
			try {
				if (showProgress) {
					showImmersiveProgress(activity);
				}	
				GCMRegistrar.register(activity, "YOUR_GCM_SENDER_ID");
			} catch (Exception e) {
				e.printStackTrace();
				if (showProgress) {
					dismissProgress();
				}	
			}
		} else {
			try {
				if (showProgress) {
					showImmersiveProgress(activity);
				}	
				new ADM(activity).startRegister();	
			} catch (Exception e) {
				e.printStackTrace();
				if (showProgress) {
					dismissProgress();
				}	
			}
		}
	}
	/**
	 * Follows the same route order as register; onUnregistered or onError closes the dialog later.
	 */
	public static void unregister(Activity activity, boolean showProgress) {
		if (registrationOverride != null) {
			try {
				if (showProgress) {
					showImmersiveProgress(activity);
				}	
				registrationOverride.unregister(activity);
			} catch (Exception e) {
				e.printStackTrace();
				if (showProgress) {
					dismissProgress();
				}	
			}	
		} else if (!isAdmAvailable()) {
			try {
				if (showProgress) {
					showImmersiveProgress(activity);
				}	
				GCMRegistrar.unregister(activity);
			} catch (Exception e) {
				e.printStackTrace();
				if (showProgress) {
					dismissProgress();
				}	
			}
		} else {
			try {
				if (showProgress) {
					showImmersiveProgress(activity);
				}	
				new ADM(activity).startUnregister();
			} catch (Exception e) {
				e.printStackTrace();
				if (showProgress) {
					dismissProgress();
				}	
			}
		}
	}

	/**
	 * ADM counts as available when its class loads by name; Class.forName throws
	 * ClassNotFoundException when the class is absent.
	 */
	private static boolean isAdmAvailable() {
		boolean isPossible;
		try {
			Class.forName("com.amazon.device.messaging.ADM");
			isPossible = true;
		} catch (Exception e) {
			isPossible = false;
		}
		return isPossible;
	}
	
	/**
	 * Builds a GET request from the base URL stored under "pnp" (an empty string when nothing is
	 * stored). When the development file exists, the host is switched to the development host.
	 */
	public static void onRegistered(Context context, String id) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
		String pnpBase = prefs.getString("pnp", "");
		if (FunNetworks.getDevelFile().exists()) {
			pnpBase = pnpBase.replace("api-a.example", "api-b.example");
		}
				
		// The uid or did value is not URL-encoded. tzo is the raw offset in seconds: a UTC+2 zone
		// gives 7200000 ms / 1000 = 7200.
		String pnp = pnpBase + 
			"?appname=" + context.getPackageName() + 
			"&pt=" + (id != null ? URLEncoder.encode(id) : "") + 
			"&model=" + URLEncoder.encode(Build.MODEL) +
			"&os=" + URLEncoder.encode(Build.VERSION.RELEASE) + 
			"&lc=" + Util.getLanguageCode() +
			"&v=" + URLEncoder.encode(Util.getAppVersion(context)) + 
			(FunNetworks.isUseUid() ? "&uid=" : "&did=") + Util.getUdid(context) +
			"&tz=" + URLEncoder.encode(TimeZone.getDefault().getDisplayName()) + 
			"&tzo=" + TimeZone.getDefault().getRawOffset() / 1000;
		
		String pid = prefs.getString("bsb_pid", null);
		if (pid != null) {			
			pnp += "&pid=" + URLEncoder.encode(pid);
		}
		
		try {				
			String pnpURL = FunNetworks.adjustUrlForContext(pnp, context);

			// Only the exception path notifies the observer; a reply that parses as JSON leaves it
			// uninformed.
			RESTClient.fetchJson(pnpURL, null, false, FunNetworks.getUserAgent());
			
		} catch (Exception e) {
			boolean registered = false;
		
			// A plain "OK" reply fails JSON parsing and signals success
			if (e instanceof JSONException) {
				String message = e.getMessage();

				// org.json reports a bare OK body with a message beginning "Value OK", so this
				// prefix is read as success.
				if (message != null && message.startsWith("Value OK")) {
					registered = true;
					if (observer != null) {
						observer.onRegistered(id);
					}
				}
			}
			if (!registered && observer != null) {
				observer.onError(e.toString());
			}
		}
		
		// Runs on every path, so the dialog opened by register is always closed here.
		dismissProgress();
	}
	
	/**
	 * Formats the delete URL with the package name and device id, plus an optional uid and pid.
	 * Any failure other than the "Value OK" parse error is ignored, and the observer is not told.
	 */
	public static void onUnregistered(Context context, String id) {
		try {
			String formatString = null;
			
			if (FunNetworks.getDevelFile().exists()) {
				formatString = "http://api-a.example/rest/friends/v1/push-notification/delete/%s/%s/"
					.replace("api-a.example", "api-b.example");
			} else {
				formatString = "http://api-a.example/rest/friends/v1/push-notification/delete/%s/%s/";
			}
			String url = String.format( FunNetworks.adjustUrlForContext(formatString, context),
                            context.getPackageName(),
                            Util.getDeviceId(context, false));
			if (FunNetworks.isUseUid()) {
				url += "?uid=" + Util.getUdid(context);
			}
			
			SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			String pid = prefs.getString("bsb_pid", null);
			if (pid != null) {
				// With uid on, the URL already has "?uid=…", so pid follows as "&pid=…"; otherwise
				// pid starts the query as "?pid=…".
				String urlParameterPrefix = FunNetworks.isUseUid() ? "&" : "?";
				url += urlParameterPrefix + "pid=" + URLEncoder.encode(pid);
			}
			
			RESTClient.fetchJson(url, null, false, FunNetworks.getUserAgent());
		} catch (Exception e) {
			if (e instanceof JSONException) {
				String message = e.getMessage();

				if (message != null && message.startsWith("Value OK")) {
					if (observer != null) {
						observer.onUnregistered();
					}	
				}
			}
		}
		
		dismissProgress();
	}

	/**
	 * The error id from the push service is passed to the observer as the message.
	 */
	public static void onError(Context context, String id) {
		if (observer != null) {
			observer.onError(id);
		}
		
		dismissProgress();
	}	
	
	public static void onMessage(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		
		if (bundle != null) {
			String msgShort = bundle.getString("short");
			String msgTitle = bundle.getString("title");
			String pnpUrl = bundle.getString("url");
			String msgLong = bundle.getString("long");
			// A missing or unparseable "group" leaves 0: the text is not accumulated and the
			// notification uses the base id.
			int expandedNotificationGroup = 0;
			if (bundle.containsKey("group")) {
				try {
					expandedNotificationGroup = Integer.parseInt(bundle.getString("group"));
				} catch (Exception e) {
					
				}
			}

			// A message needs both "short" and "long"; if either is missing, nothing is shown,
			// broadcast or logged.
			if (msgShort == null) {
				return;
			}

			if (msgTitle == null || msgTitle.equals("")) {
				msgTitle = context.getString( R.string.app_name );
			}

			if (msgLong == null) {
				return;
			}

			long when = System.currentTimeMillis();
			
			Intent notificationIntent;
			// A "url" extra opens that address. Otherwise the app's launch intent carries the
			// relevant extras, and a package without a launch intent shows nothing.
			if (pnpUrl != null) {
				notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pnpUrl));
			} else {
				notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

				if (notificationIntent == null) {
					return;
				}

				// This timestamp matches the value given to setWhen and to "actionTs", so the
				// receiving activity can tie them together.
				notificationIntent.putExtra("launchedViaNotification", when);

				if (bundle.containsKey("pnd")) {
					notificationIntent.putExtra("pnd", bundle.getString("pnd"));
				}

				if (bundle.containsKey("action")) {
					notificationIntent.putExtra("action", bundle.getString("action"));
					notificationIntent.putExtra("actionTs", when);
				}

				if (bundle.containsKey("socialId")) {
					notificationIntent.putExtra("socialId", bundle.getString("socialId"));
				}

				if (bundle.containsKey("pushType")) {
					notificationIntent.putExtra("pushType", bundle.getString("pushType"));
				}
				
				if (bundle.containsKey("social")) {
					notificationIntent.putExtra("social", "true");
				}
				
				if (bundle.containsKey("messages")) {
					notificationIntent.putExtra("messages", "true");
				}

				if (bundle.containsKey("reminder")) {
					notificationIntent.putExtra("reminder", "true");
				}
				
				if (bundle.containsKey("altId")) {
					notificationIntent.putExtra("altId", bundle.getString("altId"));
				}
				
				if (bundle.containsKey("button1")) {
					notificationIntent.putExtra("button1", bundle.getString("button1"));
				}
				
				if (bundle.containsKey("button2")) {
					notificationIntent.putExtra("button2", bundle.getString("button2"));
				}
				
			}

			// notificationIconDrawable is the full icon. notificationIcon can be overridden by a
			// "<name>_n" drawable. For icon "star", both become star, and then star_n replaces
			// notificationIcon if it exists.
			int notificationIcon = R.drawable.icon;
			int notificationIconDrawable = R.drawable.icon;
			
			if (bundle.containsKey("icon") && bundle.getString("icon") != null) {
				int drawableId = context.getResources().getIdentifier(bundle.getString("icon"), "drawable", context.getPackageName());
				if (drawableId != 0) {
					notificationIconDrawable = drawableId;
					notificationIcon = notificationIconDrawable;
				}
				
				drawableId = context.getResources().getIdentifier(bundle.getString("icon") + "_n", "drawable", context.getPackageName());
				if (drawableId != 0) {
					notificationIcon = drawableId;
				}
				
			}
			
			// The request code is the low 28 bits of the current millisecond, which keeps it a
			// non-negative int. Without a distinct code, an equal intent would reuse an earlier
			// pending intent with its old extras.
			PendingIntent contentIntent = PendingIntent.getActivity(
                                              context,
                                              ((int) (System.currentTimeMillis() & 0x0fffffff)),
                                              notificationIntent,
                                              PendingIntent.FLAG_ONE_SHOT
                                          );

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
									
			// Required parameters.
			notificationBuilder.setSmallIcon(Build.VERSION.SDK_INT >= 21 ? notificationIconDrawable : notificationIcon);
			notificationBuilder.setTicker(msgShort);
			notificationBuilder.setWhen(when);
			notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
			
			// Optional parameters.
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			// Pure black in the color resource is treated as unset, and no accent color is
			// applied.
			if (context.getResources().getColor(R.color.lollipop_notification_color) != Color.parseColor("#000000")) {
				notificationBuilder.setColor(context.getResources().getColor(R.color.lollipop_notification_color));
			}
			
			if (bundle.containsKey("sound")) {
				if (bundle.getString("sound") != null && !bundle.getString("sound").equals("true")) {
					notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + bundle.getString("sound").replace(".wav", "")));
				} else {
					notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
				}
			}
						
			notificationBuilder.setContentIntent(contentIntent);
			notificationBuilder.setContentTitle(msgTitle);
			notificationBuilder.setContentText(msgLong);
			if (Build.VERSION.SDK_INT < 21) {
				notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), notificationIconDrawable));
			}
			// For a nonzero group, the expanded text holds the recent messages of that group,
			// newest first.
			notificationBuilder.setStyle(
				new NotificationCompat.BigTextStyle().bigText(
					appendExpandedNotification(context, msgLong, expandedNotificationGroup)
				)
			);
			
			// Up to two buttons. Each icon is looked up first in the app's drawables and then in
			// the platform's; 0 means no icon. Each button intent copies the content intent and
			// adds its own "notification_action".
			for (int i = 1; i <= 2; i++) {
				if (bundle.getString("button" + i) != null) {
					int iconResid1 = 0;
					int iconResid2 = 0;
				
					if (bundle.getString("icon" + i) != null) {
						iconResid1 = context.getResources().getIdentifier(bundle.getString("icon" + i), "drawable", context.getPackageName());
						iconResid2 = context.getResources().getIdentifier(bundle.getString("icon" + i), "drawable", "android");
					}
					
					Intent actionIntent = new Intent(notificationIntent);
					if (bundle.getString("action" + i) != null) {
						actionIntent.putExtra("notification_action", bundle.getString("action" + i));
					}
					
					int notificationActionIcon = iconResid1 != 0 ? iconResid1 : (iconResid2 != 0 ? iconResid2 : 0);
					String notificationActionLabel = bundle.getString("button" + i);
					// The button number is added to the request code: in the same millisecond as
					// the content intent, an equal request code would reuse that pending intent,
					// which lacks "notification_action".
					PendingIntent notificationActionPendingIntent = PendingIntent.getActivity(
						context,
						((int) ((System.currentTimeMillis() + i) & 0x0fffffff)),
						actionIntent,
						PendingIntent.FLAG_ONE_SHOT);
					
					// API 20 and later take a built Action object; older versions use the
					// three-argument addAction.
					if (Build.VERSION.SDK_INT >= 20) {
						notificationBuilder.addAction(new NotificationCompat.Action.Builder(
							notificationActionIcon,
							notificationActionLabel,
							notificationActionPendingIntent).build());
					} else {
						notificationBuilder.addAction(
							notificationActionIcon,
							notificationActionLabel,
							notificationActionPendingIntent);
					}
				}
			}

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = notificationBuilder.build();
			
			// The lights flag is set on the built notification, so it is added on top of whatever
			// the builder produced.
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			// "like" messages get an id from the current time, so each stays visible; all others
			// replace the previous notification of their group.
			if (!bundle.containsKey("like")) {
				notificationManager.notify(NOTIFICATION_ID + expandedNotificationGroup, notification);
			} else {
				notificationManager.notify((int) System.currentTimeMillis(), notification);
			}

			// Only a "reward" message without "brush", "like" or "swamp" goes out as REWARDEDPUSH;
			// all others go out as PUSH. In both cases setPackage limits delivery to this app, and
			// every incoming extra is copied into the broadcast.
			boolean rewardedPush = bundle.containsKey("reward");
			if (rewardedPush && !bundle.containsKey("brush") && !bundle.containsKey("like") && !bundle.containsKey("swamp")) {
				recordNotificationReceived(context, "gotNotification", null);

				Intent rewardedPushIntent = new Intent(context.getPackageName() + ".REWARDEDPUSH");
				rewardedPushIntent.setPackage(context.getPackageName());
				rewardedPushIntent.putExtras(intent);
				context.sendBroadcast(rewardedPushIntent);
				new StringBuilder().append("Sending broadcast ").append(context.getPackageName()).append(".REWARDEDPUSH");
			} else {
				if (bundle.containsKey("brush")) {
					recordNotificationReceived(context, "gotBrushNotification", null);
				} else if (bundle.containsKey("like")) {
					recordNotificationReceived(context, "gotLikeNotification", null);
				} else if (bundle.containsKey("swamp")) {
					recordNotificationReceived(context, "swamp", bundle.getString("swamp"));
				}

				Intent pushIntent = new Intent(context.getPackageName() + ".PUSH");
				pushIntent.setPackage(context.getPackageName());
				pushIntent.putExtras(intent);
				context.sendBroadcast(pushIntent);
				new StringBuilder().append("Sending broadcast ").append(context.getPackageName()).append(".PUSH");
			}
			
			// Send BigQuery event
			BigQueryEvent.Builder bqBuilder = new BigQueryEvent.Builder("notification", "show");
			bqBuilder.addParam("p1", "ordinary");

			// For reminders, p2 is "altId" and is left out when that is missing. Otherwise p2 is
			// "remote-<pnd>", or just "remote" when there is no pnd.
			String bqPnd = null;
			if (bundle.containsKey("reminder")) {
				bqPnd = bundle.getString("altId");
			} else {
				if (bundle.containsKey("pnd")) {
					bqPnd = "remote-" + bundle.getString("pnd");
				} else {
					bqPnd = "remote";
				}
			}
			if (bqPnd != null) {
				bqBuilder.addParam("p2", bqPnd);
			}
			
			// p3 = 1 marks a message with at least one button; p4 = 1 marks a message that is not
			// a reminder.
			if (bundle.getString("button1") != null || bundle.getString("button2") != null) {
				bqBuilder.addParam("p3", Long.valueOf(1L));
			}
			
			if (!bundle.containsKey("reminder")) {
				bqBuilder.addParam("p4", Long.valueOf(1L));
			}
			
			BigQueryEvent bqEvent = bqBuilder.build(context);
			// The event is only queued here; it is sent later when BQEventQueue.logEventsFromQueue
			// drains the queue.
			BQEventQueue.logEvent(context, bqEvent);
		}
	}
	
	/**
	 * Stores the key as true in "prefs". Brush notifications also get a timestamp. For "swamp",
	 * the string value replaces the boolean within the same edit, so the last put wins.
	 */
	private static void recordNotificationReceived(Context context, String key, String swampValue) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(key, true);
		// Record timestamp of brush notification received
		if (key.equals("gotBrushNotification")) {
			ed.putLong("gotBrushNotificationTS", System.currentTimeMillis());
		} else if (key.equals("swamp")) {
			// Record Swamp info received
			ed.putString(key, swampValue);
		}
		ed.commit();
	}
	
	/**
	 * Group 0 returns the text unchanged. Otherwise the new text is put in front of the stored
	 * history, the full history is saved, and at most the first 10 lines are returned. For
	 * example, stored "b\na" plus new "c" gives "c\nb\na".
	 */
	private static String appendExpandedNotification
	(Context context, CharSequence msgLong, int expandedNotificationGroup) {
		String msg = msgLong + "";
		if (expandedNotificationGroup == 0) {
			return msg;
		}
		SharedPreferences prefs = context.getSharedPreferences(EXPANDED_NOTIFICATIONS, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		if (prefs.contains(expandedNotificationGroup + "")) {
			msg = msgLong + "\n" + prefs.getString(expandedNotificationGroup + "", "");
		}
		// The saved history is not trimmed, so it keeps growing until clearExpandedNotifications
		// runs.
		ed.putString(expandedNotificationGroup + "", msg);
		ed.commit();
		String[] msgSplit = msg.split("\n");
		if (msgSplit.length > 10) {
			String temp = "";
			for (int i = 0; i < 10; i++) {
				temp += msgSplit[i] + "\n";
			}
			// Drops the final newline added by the loop; with 12 lines, the 10 newest are
			// returned.
			msg = temp.substring(0, temp.length() - 1);
		}
		return msg;
	}
	
	/**
	 * Clears the history of every group at once.
	 */
	public static void clearExpandedNotifications(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(EXPANDED_NOTIFICATIONS, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.clear();
		ed.commit();
	}	
	
	/**
	 * Does nothing for an invalid activity, and a failing show() is ignored, so registration still
	 * goes ahead without the dialog.
	 */
	private static void showImmersiveProgress(Activity activity) {
		if (Util.isActivityValid(activity)) {
			progressDialog = new ImmersiveDialog(activity); 
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			
			ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
			
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			progressDialog.setContentView(progress);
			progressDialog.setOwnerActivity(activity);
			
			try {
				progressDialog.show();
			} catch (Exception e) {

			} 
		}
	}
	
	/**
	 * Errors from dismiss are ignored. The reference is kept, so later calls reach the same dialog
	 * again.
	 */
	private static void dismissProgress() {
		if (progressDialog != null) {
			try {
			progressDialog.dismiss();
			} catch (Exception e) {

			} 	
		}
	}
}

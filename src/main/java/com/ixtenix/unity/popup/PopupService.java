/*
 * Runs a floating chat-head popup over other apps while the device's home screen is in the
 * foreground. onCreate resolves the launcher package, builds the popup view and starts a
 * background thread that polls every 500 ms. Each poll posts a show or hide step to the
 * main-thread handler. onStartCommand fills the view from intent extras (text, icons, sound) and
 * from SharedPreferences flags that switch between a plain tap-to-open style and a one-time yes/no
 * style. Tapping opens the app's launch activity and logs an event. stopSelf leads to onDestroy,
 * which clears isThreadRunning so the poll loop exits.
 */
package com.ixtenix.unity.popup;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.push.BQEventQueue;
import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityHelper;
import com.ixtenix.unity.popup.library.FloatingViewListener;
import com.ixtenix.unity.popup.library.FloatingViewManager;

public class PopupService extends Service implements FloatingViewListener {
	public static final String OPENED_FROM_POPUP = "openedPopup";
	public static final String RESHOW_TEXT = "reshowText";
	public static final String PREFS_NR_OF_POPUP_CLOSES = "nrOfPopupCloses";
	public static final String PREFS_IS_POPUP_SETTING_CHECKED = "isPopupSettingChecked";


	/**
	 * Counts show ticks since the text bubble was last shown; showText and hidePopup reset it to
	 * zero.
	 */
	private int threadLoopCounter = 0;
	/**
	 * Written on the main thread by destroyPopup and read by the polling thread, so it needs
	 * volatile visibility.
	 */
	private volatile boolean isThreadRunning = true;
	private boolean isPlaySound;
	private boolean isPopupInitialized;
	private boolean eventLogged = false;
	private int icon = 0;
	private int bigIcon = 0;
	private int sound = 0;
	/**
	 * Static so that the static logEvent can attach the most recent altId, even when called with a
	 * different Context.
	 */
	private static String altId;
	private String text;
	private Handler handler;
	private GestureDetector gestureDetector;
	private SharedPreferences prefs;
	private FloatingViewManager floatingViewManager;
	private FloatingViewManager.Options options;
	private LinearLayout layoutPopup;
	private SoundPool soundPlayer;

	@Override
	public void onCreate() {
		super.onCreate();
		Intent homeScreenIntent = new Intent(Intent.ACTION_MAIN);
		homeScreenIntent.addCategory(Intent.CATEGORY_HOME);
		PackageManager packageManager = getPackageManager();
		ResolveInfo info = packageManager.resolveActivity(homeScreenIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// The launcher's package name is what the poll loop compares running processes against.
		String homePackage = info.activityInfo.packageName;
		gestureDetector = new GestureDetector(this, new SingleTapConfirm());

		layoutPopup = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_view, null, false);
		layoutPopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In yes/no style, taps are handled by the buttons and the chat-head gesture
				// detector instead of the whole layout.
				if (!isYesNoDialogStyle(PopupService.this))
					launchApp();
			}
		});
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		options = new FloatingViewManager.Options();
		options.shape = 1.0f;
		// Converts 16 dp to pixels, e.g. density 2.0 gives 32 px.
		options.overMargin = (int) (16 * metrics.density);
		floatingViewManager = new FloatingViewManager(this, this);
		floatingViewManager.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
		floatingViewManager.setActionTrashIconImage(R.drawable.ic_trash_action);

		// Bound to the main looper so that the polling thread can hand view changes to the UI
		// thread.
		handler = new Handler(Looper.getMainLooper());
		prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		startListeningForProcesses(homePackage);
	}

	private void launchApp() {
		// Adds extras that mark the launch as coming from this popup. It then stops the service,
		// which removes the view through onDestroy.
		Intent startMain = getPackageManager().getLaunchIntentForPackage(getPackageName());
		startMain.putExtra(OPENED_FROM_POPUP, true);
		startMain.putExtra("launchedViaNotification", System.currentTimeMillis());
		startMain.putExtra("reminder", "true");
		startMain.putExtra("altId", altId);
		startActivity(startMain);
		logEvent(PopupService.this, "click");
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Setting the flag makes the next show tick re-display the text bubble and restart its
		// timer. commit writes it synchronously before the poll thread reads it.
		prefs.edit().putBoolean(RESHOW_TEXT, true).commit();
		isPlaySound = true;
		// Fields keep their values from earlier intents when the new one lacks a key.
		getDataFromBundle(intent);
		if (text != null) {
			TextView popupText = (TextView) layoutPopup.findViewById(R.id.text_view_right_textview);
			popupText.setText(text);
		} else
			layoutPopup.findViewById(R.id.text_view_right).setVisibility(View.GONE);


		// The small badges show only when the big-icon option is off and a matching popup_
		// drawable was found; otherwise they are cleared.
		if (!isUseDifferentBigIcon(this) && icon != 0) {
			ImageView chatBadgeLeft = (ImageView) layoutPopup.findViewById(R.id.chat_badge_left);
			chatBadgeLeft.setImageResource(icon);
			ImageView chatBadgeRight = (ImageView) layoutPopup.findViewById(R.id.chat_badge_right);
			chatBadgeRight.setImageResource(icon);
		} else {
			((ImageView) layoutPopup.findViewById(R.id.chat_badge_left)).setImageDrawable(null);
			((ImageView) layoutPopup.findViewById(R.id.chat_badge_right)).setImageDrawable(null);
		}

		if (isUseDifferentBigIcon(this) && bigIcon != 0) {
			ImageView chatHead = (ImageView) layoutPopup.findViewById(R.id.chat_head);
			chatHead.setImageResource(bigIcon);
		} else {
			// Fallback looked up by name; getIdentifier returns 0 when no such drawable exists.
			int id = getResources().getIdentifier("ic_chat_head", "drawable", this.getPackageName());
			ImageView chatHead = (ImageView) layoutPopup.findViewById(R.id.chat_head);
			chatHead.setImageResource(id);
		}

		if (isYesNoDialogStyle(this)) {
			TextView popupText = (TextView) layoutPopup.findViewById(R.id.text_view_right_textview);
			popupText.setGravity(Gravity.CENTER_HORIZONTAL);
			layoutPopup.findViewById(R.id.text_view_buttons).setVisibility(View.VISIBLE);

			// Returning true consumes every touch on the chat head; SingleTapConfirm then opens
			// the app on a confirmed single tap.
			layoutPopup.findViewById(R.id.chat_head).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					gestureDetector.onTouchEvent(motionEvent);
					return true;
				}
			});
			layoutPopup.findViewById(R.id.text_view_right_yes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
					// Marking yes/no as consumed makes isYesNoDialogStyle false from now on, so
					// later popups use the plain style.
					prefs.edit().putString("yFN-consumed", "true").commit();
					launchApp();
				}
			});
			layoutPopup.findViewById(R.id.text_view_right_no).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The "no" button turns the popup feature off through UnityHelper and ends
					// this service.
					UnityHelper.togglePopupInternal(PopupService.this, false);
					stopSelf();
				}
			});

		} else {
			layoutPopup.findViewById(R.id.text_view_buttons).setVisibility(View.GONE);
		}

		// If the system kills the service, it is restarted with the last intent, so the extras are
		// parsed again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		destroyPopup();
		if (soundPlayer != null) {
			soundPlayer.release();
			soundPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onFinishFloatingView() {
		stopSelf();
	}

	private void destroyPopup() {
		// The view is removed only if showPopup added it. Nulling the manager makes later posted
		// hide steps do nothing.
		if (floatingViewManager != null && isPopupInitialized) {
			try {
				floatingViewManager.removeAllViewToWindow();
			} catch (Exception e) {
				e.printStackTrace();
			}
			floatingViewManager = null;
		}
		isThreadRunning = false;
	}

	private void getDataFromBundle(Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();

			if (bundle.getString("long") != null)
				text = bundle.getString("long");

			// Yes/no style replaces any "long" text with a fixed string resource.
			if (isYesNoDialogStyle(this)) {
				text = getString(R.string.popup_text_group_e);
			}

			if (bundle.getString("altId") != null)
				altId = bundle.getString("altId");

			if (bundle.getString("icon") != null) {
				// An icon value such as "gift" looks up drawables "popup_gift" and
				// "ic_chat_head_gift"; a missing one resolves to 0.
				icon = getResources().getIdentifier("popup_" + bundle.getString("icon"), "drawable", getPackageName());
				bigIcon = getResources().getIdentifier("ic_chat_head_" + bundle.getString("icon"), "drawable", getPackageName());
			}

			if (bundle.containsKey("sound")) {
				// A null or "true" sound sets 0, which playSound treats as no sound. "ding.wav"
				// resolves the raw resource "ding". Without the key, the previous sound stays.
				if (bundle.getString("sound") == null || bundle.getString("sound").equals("true")) {
					sound = 0;
				} else {
					sound = getResources().getIdentifier(bundle.getString("sound").replace(".wav", ""), "raw", getPackageName());
				}
			}
		}
	}

	private void startListeningForProcesses(final String homePackage) {
		new Thread() {
			@Override
			public void run() {
				while (isThreadRunning) {
					try {
						// The always-show option skips scanning processes. Any exception, such as
						// an unreadable /proc, ends the loop for good.
						if (isAlwaysShow(PopupService.this) || ProcessUtils.isHomePackageForegroundProcess(homePackage)) {
							showPopup();
						} else {
							hidePopup();
						}
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
					try {
						// An interrupted sleep is logged and the loop carries on.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	@SuppressLint("NewApi")
	private void showPopup() {
		// Without overlay permission nothing is posted, and the loop keeps polling until the
		// permission is granted.
		if (Settings.canDrawOverlays(this)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again on the main thread because destroyPopup may have run between
					// posting and running.
					if (!isThreadRunning)
						return;
					// The first visible tick only adds the view. Later ticks switch its display
					// mode, handle the text bubble and advance the counter.
					if (!isPopupInitialized) {
						floatingViewManager.addViewToWindow(layoutPopup, options);
						isPopupInitialized = true;
					} else if (floatingViewManager != null) {
						floatingViewManager.setDisplayMode(1);
						showText();
						threadLoopCounter++;
						// the loop ticks every 500 ms, so two ticks make one second
						if (!isYesNoDialogStyle(PopupService.this)) {
							// With the default "5" seconds, the text hides once the counter
							// reaches 10. In yes/no style the text never auto-hides.
							if (threadLoopCounter >= getSecondsOfTextShow(PopupService.this) * 2) {
								floatingViewManager.showText(false);
							}
						}
					}
					// Called on every tick, but playSound plays at most once per start command.
					playSound();
					// The "show" event is logged once per service instance.
					if (!eventLogged) {
						eventLogged = true;
						logEvent(PopupService.this, "show");
					}
				}
			});
		}
	}

	private void hidePopup() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (floatingViewManager != null) {
					// Resetting the counter makes the text timer start over when the popup becomes
					// visible again.
					floatingViewManager.setDisplayMode(2);
					threadLoopCounter = 0;
				}
			}
		});
	}

	private void showText() {
		// The flag is cleared on first use, so the bubble is shown once per start command rather
		// than on every tick.
		boolean reshowText = prefs.getBoolean(RESHOW_TEXT, false);
		if (reshowText) {
			prefs.edit().putBoolean(RESHOW_TEXT, false).commit();
			floatingViewManager.showText(true);
			threadLoopCounter = 0;
		}
	}

	/**
	 * A previous SoundPool is released before a new one is created, so only one pool is held.
	 * Loading is asynchronous; playback starts in the listener, and status 0 means the load
	 * succeeded.
	 */
	private void playSound() {
		if (isPlaySound && sound != 0) {
			isPlaySound = false;
			if (soundPlayer != null)
				soundPlayer.release();
			SoundPool player = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
			soundPlayer = player;
			player.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					if (status == 0)
						soundPool.play(sampleId, 1, 1, 0, 0, 1);
				}
			});
			player.load(this, sound, 1);
		}
	}

	/**
	 * Sends a "notification" event with the given action and p1 "floating"; p2 carries altId when
	 * one has been received.
	 */
	public static void logEvent(Context context, String event) {
		BigQueryEvent.Builder builder = new BigQueryEvent.Builder("notification", event);
		builder.addParam("p1", "floating");
		if (altId != null)
			builder.addParam("p2", altId);
		BQEventQueue.logEvent(context, builder.build(context));
	}

	public static int getNrOfPopupClosesNeeded(Context context) {
		// Preference values are stored as strings. A value that is not an integer throws
		// NumberFormatException.
		return Integer.parseInt(context.getSharedPreferences("prefs", MODE_PRIVATE).getString("sFN", "3"));
	}

	public static int getSecondsOfTextShow(Context context) {
		return Integer.parseInt(context.getSharedPreferences("prefs", MODE_PRIVATE).getString("dFN", "5"));
	}

	public static boolean isAlwaysShow(Context context) {
		// Only the exact string "true" enables these flags; any other value counts as false.
		return context.getSharedPreferences("prefs", MODE_PRIVATE).getString("aFN", "false").equals("true");
	}

	public static boolean isJustClassic(Context context) {
		return context.getSharedPreferences("prefs", MODE_PRIVATE).getString("cFN", "false").equals("true");
	}

	public static boolean isUseDifferentBigIcon(Context context) {
		return context.getSharedPreferences("prefs", MODE_PRIVATE).getString("iFN", "false").equals("true");
	}

	public static boolean isYesNoDialogStyle(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", MODE_PRIVATE);
		// Yes/no style applies only while "yFN" is "true" and the "yes" button has not yet set
		// "yFN-consumed".
		return prefs.getString("yFN", "false").equals("true") && prefs.getString("yFN-consumed", "false").equals("false");
	}

	public class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
			launchApp();
			return true;
		}
	}
}

/*
 * Exercises push notifications end to end against LoopbackBackend. It covers registration and
 * reporting the id to the push URL stored under pnp, and message handling in GcmIntentService. It
 * also covers the opt-in question and reward dialog, and notification buttons that run actions and
 * report the push on the next grid request. Registrations and unregistrations appear as started
 * services, which the tests read from the shadow application and, where needed, run with
 * LoopbackBackend.runStartedService. Observers registered with PushHandler are static, so tearDown
 * unregisters them before stopping the backend.
 */
package com.ixtenix.funnetworks.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.ixtenix.funnetworks.LoopbackBackend;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.grid.GridSetup;
import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.UnityHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private LoopbackBackend backend;
    private Application app;
    /**
     * Answers recorded by the registration observer and by the yes/no callback, in the order they
     * arrive.
     */
    private final List<String> answers = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        backend = new LoopbackBackend();
        app = RuntimeEnvironment.getApplication();
        // the grid's push URL, as a grid download stores it
        Util.getPreferences(app).edit().putString("pnp", backend.url("/pnp")).commit();
    }

    @After
    public void tearDown() {
        PushHandler.unregisterObserver();
        backend.stop();
    }

    private SharedPreferences settings() {
        // The preferences file named after the package with _preferences, which holds the
        // notifications setting the tests read and write.
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private final YesNoDialogCallback callback = new YesNoDialogCallback() {
        public void onYes() {
            answers.add("yes");
        }

        public void onNo() {
            answers.add("no");
        }

        public void onCancel() {
            answers.add("cancel");
        }
    };

    @Test
    public void startRegistersAndTheIdReachesThePushUrlWhereOnlyAnOkReplyCountsAsRegistered() throws Exception {
        // Held in an array so the backend's answer can be changed between the two registrations.
        final String[] reply = {"OK"};
        backend.on("/pnp", new LoopbackBackend.Answer() {
            public Object[] answer(LoopbackBackend.Request request) {
                return new Object[] {200, reply[0]};
            }
        });
        PushHandler.registerObserver(new PushRegistrationObserver() {
            public void onRegistered(String id) {
                answers.add(id);
            }

            public void onUnregistered() {
                answers.add("unregistered");
            }

            public void onError(String id) {
                answers.add("error " + id);
            }
        });
        // Notifications are enabled before the start, so starting the app registers.
        settings().edit().putBoolean("notifications", true).commit();
        UnityHelper activity = backend.startApp();

        // the ADM stand-in is on the class path, so PushHandler registers with ADM
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(AdmMessageHandler.class.getName(), registration.getComponent().getClassName());
        LoopbackBackend.runStartedService(registration);
        // The id reported to observers and to the push URL is the registration_id extra prefixed
        // with ADM and a bar.
        String id = "ADM|" + registration.getStringExtra("registration_id");
        // Exactly one observer call so far: onRegistered with that id.
        assertEquals(1, answers.size());
        assertEquals(id, answers.get(0));
        String uri = backend.requestsTo("/pnp").get(0).uri;
        // The id goes in the pt parameter, with its bar URL-encoded as %7C.
        assertTrue(uri, uri.startsWith("/pnp?appname=com.ixtenix.mytalkinghank&pt=" + id.replace("|", "%7C") + "&"));

        // Any reply other than OK, here JSON with registered false, must not count: the request is
        // still made, but the observer gets no second call.
        reply[0] = "{\"registered\":false}";
        PushHandler.register(activity);
        // register starts the registration service again, and running it sends the second request.
        LoopbackBackend.runStartedService(shadowOf(app).getNextStartedService());
        assertEquals(2, backend.requestsTo("/pnp").size());
        assertEquals(1, answers.size());
    }

    @Test
    public void messageShowsANotificationKeepsTenLinesOfItsGroupBroadcastsAndQueuesItsEvent() throws Exception {
        ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class).create();
        // Eleven messages, i from 0 to 10, all in group 3 with push id 42; each gets its own start
        // id.
        for (int i = 0; i <= 10; i++) {
            Intent message = new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("short", "News")
                    .putExtra("title", "Club").putExtra("long", "line " + i).putExtra("group", "3")
                    .putExtra("pnd", "42");
            if (i == 10) {
                // buttons on the last one only: request codes come from the clock, and a burst of
                // messages could hand an earlier button's pending intent on to this one
                message.putExtra("button1", "Play").putExtra("action1", "play").putExtra("button2", "Later");
            }
            service.withIntent(message).startCommand(0, i + 1);
        }
        // A twelfth message with a reward and no title or group, sent with start id 12.
        service.withIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("short", "Gift")
                .putExtra("long", "A reward").putExtra("reward", "5")).startCommand(0, 12);
        // the service handles them one after another on its worker thread
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The twelve messages send twelve broadcasts, so reaching that count means all of
                // them have been handled.
                return shadowOf(app).getBroadcastIntents().size() == 12;
            }
        });

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Grouped messages share one notification whose id is NOTIFICATION_ID plus the group
        // number, so later messages replace earlier ones.
        Notification grouped = shadowOf(manager).getNotification(PushHandler.NOTIFICATION_ID + 3);
        assertEquals("Club", grouped.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("line 10", grouped.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String[] lines = grouped.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().split("\n");
        assertEquals(10, lines.length);
        assertEquals("line 10", lines[0]);
        assertEquals("line 1", lines[9]);
        assertEquals(2, grouped.actions.length);
        assertEquals("Play", grouped.actions[0].title.toString());
        assertEquals("Later", grouped.actions[1].title.toString());
        // The first button's pending intent carries its action string as the notification_action
        // extra.
        assertEquals("play", shadowOf(grouped.actions[0].actionIntent).getSavedIntent().getStringExtra("notification_action"));
        // no title: the app's name
        Notification rewarded = shadowOf(manager).getNotification(PushHandler.NOTIFICATION_ID);
        // Without a group, the notification id is NOTIFICATION_ID itself.
        assertEquals("Pocket Game", rewarded.extras.getString(Notification.EXTRA_TITLE));

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(12, broadcasts.size());
        // Ordinary pushes broadcast the package name plus .PUSH with the pnd extra; reward pushes
        // broadcast .REWARDEDPUSH instead.
        assertEquals(app.getPackageName() + ".PUSH", broadcasts.get(0).getAction());
        assertEquals("42", broadcasts.get(0).getStringExtra("pnd"));
        assertEquals(app.getPackageName() + ".REWARDEDPUSH", broadcasts.get(11).getAction());
        // Receiving the messages also sets gotNotification.
        assertTrue(Util.getPreferences(app).getBoolean("gotNotification", false));

        boolean queued = false;
        // The push is queued as an event in the bqEventQueue preferences whose p2 field is remote-
        // followed by the pnd value. The queue's values are searched as strings because their keys
        // are not known here.
        for (Object event : app.getSharedPreferences("bqEventQueue", Context.MODE_PRIVATE).getAll().values()) {
            queued |= event.toString().contains("\"p2\":\"remote-42\"");
        }
        assertTrue(queued);
    }

    @Test
    public void optInAnswersStoreTheSettingAndUnregisterOrRegister() throws Exception {
        // An accepted EULA lets the start go on to ask about notifications.
        app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("accept", true).commit();
        UnityHelper activity = backend.startApp();

        // the start asks; without a reward it is a yes/no question, and No unregisters
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        // The test polls until the setting changes, rather than assuming the answer is applied at
        // once.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !settings().getBoolean("notifications", true);
            }
        });
        SharedPreferences asked = app.getSharedPreferences("PushNotifications", Context.MODE_PRIVATE);
        // Answering records that the question was asked in the PushNotifications preferences.
        assertTrue(asked.getBoolean("askedNotifications", false));
        Intent unregistration = shadowOf(app).getNextStartedService();
        assertEquals(AdmMessageHandler.class.getName(), unregistration.getComponent().getClassName());
        // No starts the ADM service with an unregistered extra.
        assertTrue(unregistration.hasExtra("unregistered"));

        // answered: not asked again, until the third start while notifications are off
        PushNotifications push = new PushNotifications(activity);
        push.setRewardIconRID(R.drawable.icon);
        push.setRewardAmount(2);
        // Right after answering, askForNotifications returns false and shows nothing; two more
        // counted starts make it return true.
        assertFalse(push.askForNotifications(callback));
        push.countAppStarts();
        push.countAppStarts();
        assertTrue(push.askForNotifications(callback));

        // with a reward the push dialog shows it, and its button turns notifications on
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The reward amount 2 is shown as +2 followed by a space.
        assertEquals("+2 ", ((TextView) dialog.findViewById(R.id.o7DialogPushTextReward)).getText().toString());
        // The neutral button is the push dialog's turn-on button; the test waits for the yes
        // answer before checking the setting.
        LoopbackBackend.tap(dialog.findViewById(R.id.o7DialogButtonNeutral), 1, 1);
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return answers.size() == 1;
            }
        });
        assertEquals("yes", answers.get(0));
        assertTrue(settings().getBoolean("notifications", false));
        assertFalse(dialog.isShowing());
        // Turning notifications on registers again, starting a service with a registration_id
        // extra.
        assertTrue(shadowOf(app).getNextStartedService().hasExtra("registration_id"));
        push.countAppStarts();
        // With notifications on, a further counted start does not bring the question back.
        assertFalse(push.askForNotifications(callback));
    }

    @Test
    public void theFirstStartAsksOnceTheGridHasStoredThePushUrl() throws Exception {
        // With no push URL stored yet, the app has to wait for the grid to supply it.
        Util.getPreferences(app).edit().remove("pnp").commit();
        app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("accept", true).commit();
        // the grid answers only once the start is over
        final String grid = new JSONObject().put("pnp", backend.url("/pnp")).toString();
        // The latch holds the grid reply until the test has checked that the start showed no
        // dialog.
        final CountDownLatch started = new CountDownLatch(1);
        backend.on("/grid/", new LoopbackBackend.Answer() {
            public Object[] answer(LoopbackBackend.Request request) throws Exception {
                // Waits at most ten seconds, then replies anyway.
                started.await(10, TimeUnit.SECONDS);
                return new Object[] {200, grid};
            }
        });
        backend.startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        started.countDown();

        // Once the grid reply stores pnp, the question appears without another start.
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aNotificationButtonTappedWhileRunningRunsItsActionAndReportsThePush() throws Exception {
        backend.on("/grid/", 200, "{}");
        final UnityHelper activity = backend.startApp();
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the first grid request to finish, so the later one can be counted as
                // the second.
                return backend.requestsTo("/grid/").size() == 1 && !GridSetup.isAnyDownloadRunning();
            }
        });
        // Takes any activity started during launch off the queue, so the next one read belongs to
        // the button.
        shadowOf(activity).getNextStartedActivity();
        // The message carries both an action URL and a button whose action is play.
        Robolectric.buildService(GcmIntentService.class).create().withIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE)
                .putExtra("short", "News").putExtra("long", "Come back").putExtra("pnd", "42")
                .putExtra("action", "http://news.example/a").putExtra("button1", "Play").putExtra("action1", "play"))
                .startCommand(0, 1);
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(manager).size() == 1;
            }
        });
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        // Delivers the button's saved intent to the running activity as a new intent, as tapping
        // it would.
        backend.controller.newIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        // The message's action URL is opened in a new activity.
        assertEquals("http://news.example/a", shadowOf(activity).getNextStartedActivity().getDataString());
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return backend.requestsTo("/grid/").size() == 2;
            }
        });
        // The next grid request reports the push id as pnd and the tapped button's action as pna.
        assertTrue(backend.requestsTo("/grid/").get(1).uri.contains("&pnd=42&pna=play"));
    }
}

/*
 * Checks the main activity's lifecycle events and its path for messages to the engine. A recorder
 * registered on the event bus for every id in LIFECYCLE_IDS logs each id and payload in firing
 * order. The tests compare that order with the calls made through the ActivityController. Other
 * tests send messages before the engine exists and from a background thread, check that
 * runOnUiThreadCustom always posts, and check that a destroyed activity's helpers leave a new
 * one's events alone.
 */
package com.ixtenix.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;

import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityHelperTest {
    /**
     * Listening on all of these shows both which ids a call sequence fires and which it doesn't;
     * only their order is asserted.
     */
    private static final int[] LIFECYCLE_IDS = {-5, -3, -1, 0, -7, -2, -4, -6, -9, -10, -13};

    private final List<Integer> fired = new ArrayList<Integer>();
    /**
     * Kept parallel to fired: index i in both lists belongs to one event, which is how the payload
     * for -9 is found.
     */
    private final List<Object> payloads = new ArrayList<Object>();
    private final EventListener recorder = new EventListener() {
        @Override
        public void onEvent(int id, Object data) {
            fired.add(id);
            payloads.add(data);
        }
    };
    private ActivityController<UnityHelper> controller;

    @After
    public void tearDown() {
        for (int id : LIFECYCLE_IDS) {
            EventBus.getInstance().removeListener(id, recorder);
        }
        // Null covers tests that build no activity; isDestroyed skips an activity the test already
        // destroyed itself.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void recordLifecycle() {
        for (int id : LIFECYCLE_IDS) {
            EventBus.getInstance().addListener(id, recorder);
        }
    }

    @Test
    public void startReachesResumedFiringCreateStartAndResume() {
        recordLifecycle();
        // Listeners are in place before setup, so the start's events are recorded: four ids, -5,
        // -3, -1 and 0.
        controller = Robolectric.buildActivity(UnityHelper.class).setup();

        assertTrue(controller.get().isResumed());
        assertEquals(Arrays.asList(-5, -3, -1, 0), fired);
        assertNotNull(controller.get().findViewById(R.id.softViewPlaceholder));
    }

    @Test
    public void laterLifecycleCallsFireTheirEvents() {
        controller = Robolectric.buildActivity(UnityHelper.class).setup();
        // Registered only after setup, so fired holds just what the calls below cause and none of
        // the start's events.
        recordLifecycle();
        Intent data = new Intent("result");
        controller.newIntent(new Intent("again"));
        controller.get().onActivityResult(7, 3, data);
        controller.get().onBackPressed();
        controller.pause().stop().destroy();

        // Six calls give seven ids in this order; only -9 is checked for its payload, the
        // ActivityResult built from onActivityResult's arguments.
        assertEquals(Arrays.asList(-13, -9, -10, -7, -2, -4, -6), fired);
        ActivityResult result = (ActivityResult) payloads.get(fired.indexOf(-9));
        assertEquals(7, result.requestCode);
        assertEquals(3, result.resultCode);
        assertSame(data, result.data);
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void messagesReachTheEngineInSendingOrderFromAnyThread() throws Exception {
        controller = Robolectric.buildActivity(UnityHelper.class).setup();
        int before = UnityPlayer.getMessages().size();

        // The two-argument form goes to the default game object; the thread below names its object
        // explicitly.
        UnityHelper.unitySendMessage("_First", "1");
        Thread background = new Thread(new Runnable() {
            @Override
            public void run() {
                UnityHelper.unitySendMessage("Bee7Publisher", "_Second", "2");
            }
        });
        background.start();
        // The background send is over before the main looper is idled, so both messages are
        // delivered and arrive in the order they were sent.
        background.join();
        ShadowLooper.idleMainLooper();

        List<String[]> received = UnityPlayer.getMessages().subList(before, UnityPlayer.getMessages().size());
        assertEquals(2, received.size());
        assertEquals(Arrays.asList(UnityHelper.DEFAULT_GAME_OBJECT, "_First", "1"), Arrays.asList(received.get(0)));
        assertEquals(Arrays.asList("Bee7Publisher", "_Second", "2"), Arrays.asList(received.get(1)));
    }

    @Test
    public void messagesSentBeforeTheEngineExistsWaitForIt() {
        int before = UnityPlayer.getMessages().size();
        UnityHelper.unitySendMessageVK("OnInitCompleted", "");
        ShadowLooper.idleMainLooper();
        // With no activity yet, even idling delivers nothing: the message is held back.
        assertEquals(before, UnityPlayer.getMessages().size());

        controller = Robolectric.buildActivity(UnityHelper.class).setup();

        List<String[]> messages = UnityPlayer.getMessages();
        // Setup delivers the held message exactly once, addressed to the VK game object.
        assertEquals(before + 1, messages.size());
        assertEquals(Arrays.asList(UnityHelper.VK_GAME_OBJECT, "OnInitCompleted", ""),
                Arrays.asList(messages.get(before)));
    }

    @Test
    public void runOnUiThreadCustomPostsEvenOnTheMainThread() {
        final List<String> order = new ArrayList<String>();
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                order.add("posted");
            }
        });
        order.add("caller");
        ShadowLooper.idleMainLooper();
        // Even when called on the main thread, the runnable waits for the looper, so the caller's
        // next line runs first.
        assertEquals(Arrays.asList("caller", "posted"), order);
    }

    /** The screen the activity opened last for a result is answered with these extras. */
    private static void answer(UnityHelper activity, Intent extras) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, extras);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void nothingOfADestroyedActivityAnswersTheNextOnesEvents() {
        controller = Robolectric.buildActivity(UnityHelper.class).setup();
        controller.get().getGameCenter().signIn();
        ShadowLooper.idleMainLooper();
        // The first activity's game center is signed in before it is destroyed, so the last check
        // can tell whether it reacts on the second activity.
        answer(controller.get(), new Intent().putExtra("authAccount", "friend@example.com"));
        controller.pause().stop().destroy();

        // Cuts off the first activity's messages; every count below covers the second activity
        // only.
        int from = UnityPlayer.getMessages().size();
        controller = Robolectric.buildActivity(UnityHelper.class).setup();
        UnityHelper activity = controller.get();
        activity.getBee7Publisher().StartPublisher("[{\"id\":\"pb_fill\",\"name\":\"Dive\"}]");
        activity.getVkontakte().logIn();
        ShadowLooper.idleMainLooper();
        answer(activity, new Intent().putExtra("access_token", "token-1").putExtra("user_id", "42")
                .putExtra("first_name", "Ann").putExtra("last_name", "Lee").putExtra("photo_200", "http://p/42"));
        activity.getVkontakte().logOut();
        ShadowLooper.idleMainLooper();

        // Exactly one of each: a second copy would come from a listener left behind by the
        // destroyed activity.
        assertEquals(1, Collections.frequency(GameMessages.sentTo("Bee7Publisher", from), "GameWallAvailable:true"));
        assertEquals(1, Collections.frequency(GameMessages.sentTo(UnityHelper.VK_GAME_OBJECT, from), "LoginCompleted:"));
        // the first activity's game center, signed in, does not connect again on this one
        assertNull(GameMessages.lastTo(UnityHelper.DEFAULT_GAME_OBJECT, "_OnSignIn", from));
    }
}

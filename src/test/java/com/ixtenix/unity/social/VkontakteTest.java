/*
 * Robolectric tests drive the VK bridge of a real UnityHelper activity and check both its login
 * state and the messages it sends to the VK game object. Each test builds an activity through
 * start() and records how many messages UnityPlayer already holds, so lastSent sees only later
 * messages for that object. The VK login screen never runs: answerLogin takes the login intent the
 * bridge started and feeds a result back, so a logIn call must come before it. After each call the
 * main looper is idled, so posted work and messages have landed before the test asserts.
 */
package com.ixtenix.unity.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixtenix.unity.GameMessages;
import com.ixtenix.unity.UnityHelper;
import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VkontakteTest {
    /**
     * Every activity built is kept here, including the second one from the restart test, so
     * tearDown can pause, stop and destroy them all.
     */
    private final List<ActivityController<UnityHelper>> controllers = new ArrayList<ActivityController<UnityHelper>>();
    private UnityHelper activity;
    private Vkontakte vk;
    /**
     * Taken after start(), so messages sent while the activity was created, and any earlier ones,
     * are excluded from lastSent.
     */
    private int before;

    @Before
    public void setUp() {
        start();
        before = UnityPlayer.getMessages().size();
    }

    @After
    public void tearDown() {
        // Logs out before the activities go, because the restart test shows a login is read back
        // by a new activity and would otherwise reach the next test.
        vk.logOut();
        idle();
        for (ActivityController<UnityHelper> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        ActivityController<UnityHelper> controller = Robolectric.buildActivity(UnityHelper.class).setup();
        controllers.add(controller);
        activity = controller.get();
        vk = activity.getVkontakte();
        // Lets the work the activity posted during setup finish before the test uses the bridge.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastSent() {
        List<String> sent = GameMessages.sentTo(UnityHelper.VK_GAME_OBJECT, before);
        // Throws IndexOutOfBoundsException when nothing has been sent to the VK object since the
        // mark, since get(-1) is out of range.
        return sent.get(sent.size() - 1);
    }

    /** The VK login screen answers the login the game started. */
    private void answerLogin(int resultCode, Intent answer) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        // Checks that the next activity started for a result is the VK login; if none was started,
        // login is null and this throws.
        assertEquals(VKSdk.LOGIN_ACTION, login.intent.getAction());
        shadow.receiveResult(login.intent, resultCode, answer);
        idle();
    }

    private void logIn() {
        vk.logIn();
        idle();
        // The answer carries a token, user 42 with name and photo, and an app_friends JSON array
        // holding one friend with uid 7.
        answerLogin(Activity.RESULT_OK, new Intent().putExtra("access_token", "token-1").putExtra("user_id", "42")
                .putExtra("first_name", "Ann").putExtra("last_name", "Lee").putExtra("photo_200", "http://p/42")
                .putExtra("app_friends", "[{\"uid\":7,\"first_name\":\"Bob\",\"last_name\":\"Park\",\"photo_200\":\"http://p/7\"}]"));
    }

    @Test
    public void initLogInFriendsSubscribeAndLogOut() throws Exception {
        vk.init();
        idle();
        // Completion messages have an empty payload after the colon.
        assertEquals("OnInitCompleted:", lastSent());
        assertFalse(vk.isLoggedIn());

        logIn();
        assertEquals("LoginCompleted:", lastSent());
        assertTrue(vk.isLoggedIn());
        JSONObject user = new JSONObject(vk.getUser());
        assertEquals("42", user.getString("id"));
        assertEquals("Ann", user.getString("first_name"));
        assertEquals("http://p/42", user.getString("img_url"));

        vk.getAppUsingFriends();
        idle();
        String friends = lastSent();
        assertTrue(friends.startsWith("FriendsUsingAppListCompleted:"));
        // The payload after the first colon is a JSON array; uid 7 comes back as the string id
        // "7", and middle_name is empty because the answer gave none.
        JSONObject friend = new JSONArray(friends.substring(friends.indexOf(':') + 1)).getJSONObject(0);
        assertEquals("7", friend.getString("id"));
        assertEquals("Park", friend.getString("last_name"));
        assertEquals("", friend.getString("middle_name"));

        vk.subscribe();
        idle();
        assertEquals("SubscribeCompleted:", lastSent());

        vk.logOut();
        idle();
        assertFalse(vk.isLoggedIn());
        // Logging out also clears the SDK's access token.
        assertNull(VKSdk.getAccessToken());
    }

    @Test
    public void theStoredUserIsReadBackAfterARestart() throws Exception {
        logIn();
        // start() replaces activity and vk, so the new bridge starts logged out until init reads
        // the stored user back.
        start();
        assertFalse(vk.isLoggedIn());

        vk.init();
        idle();
        assertTrue(vk.isLoggedIn());
        assertEquals("Lee", new JSONObject(vk.getUser()).getString("last_name"));
    }

    @Test
    public void aCancelledLoginFailsAndLeavesNoUser() throws Exception {
        vk.logIn();
        idle();
        answerLogin(Activity.RESULT_CANCELED, null);

        assertEquals("LoginFailed:", lastSent());
        assertFalse(vk.isLoggedIn());
        // getUser still returns a JSON object after a cancelled login, just without an id.
        assertFalse(new JSONObject(vk.getUser()).has("id"));
    }

    @Test
    public void anInvalidSessionLogsOutInsteadOfFailingTheFriendsList() {
        // No login happened, so the friends request answers with LoginFailed and subscribe with
        // SubscribeFailed.
        vk.getAppUsingFriends();
        idle();
        assertEquals("LoginFailed:", lastSent());

        vk.subscribe();
        idle();
        assertEquals("SubscribeFailed:", lastSent());
    }

    @Test
    public void loggingInWhenLoggedInAnswersAtOnce() {
        logIn();
        vk.logIn();
        idle();

        assertEquals("LoginCompleted:", lastSent());
        // An already logged-in bridge answers from its state and starts no second login screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}

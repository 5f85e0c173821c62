/*
 * Checks what Bee7Advertiser reports to the game through UnityPlayer's message list. setUp records
 * the message count after the activity has started, so last() looks only at messages a test
 * caused. One test starts the advertiser before asking for rewards; the other asks without
 * starting it. Each test idles the main looper before asserting, because the advertiser delivers
 * its answers by posting.
 */
package com.ixtenix.unity.bee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixtenix.unity.GameMessages;
import com.ixtenix.unity.UnityHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Bee7AdvertiserTest {
    private ActivityController<UnityHelper> controller;
    private Bee7Advertiser advertiser;
    private int before;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(UnityHelper.class).setup();
        advertiser = controller.get().getBee7Advertiser();
        idle();
        // Messages sent during setup, such as anything the activity posted while starting, fall
        // below this index and are ignored by last().
        before = UnityPlayer.getMessages().size();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last(String method) {
        return GameMessages.lastTo("Bee7Advertiser", method, before);
    }

    @Test
    public void anEnabledAdvertiserSendsItsRewardsToTheGame() throws Exception {
        advertiser.start();
        idle();
        // Starting enables the advertiser, and the enable message carries a virtualCurrencyAmount
        // of 1.
        assertEquals(1, new JSONObject(last("_OnEnableChange")).getInt("virtualCurrencyAmount"));

        advertiser.startOrResumeRewardedSession();
        advertiser.endRewardedSession(30);
        advertiser.startGettingAccumulatedReward();
        advertiser.startGettingVirtualReward(5);
        idle();

        assertTrue(new JSONObject(last("_OnAccumulatedRewardGet")).has("bee7Points"));
        assertEquals(5, new JSONObject(last("_OnVirtualRewardGet")).getInt("virtualCurrencyAmount"));
    }

    @Test
    public void aDisabledAdvertiserAnswersWithNoReward() {
        advertiser.startOrResumeRewardedSession();
        advertiser.endRewardedSession(30);
        advertiser.startGettingAccumulatedReward();
        advertiser.startGettingVirtualReward(5);
        idle();

        // Without start() the advertiser is disabled, and both reward calls are expected to yield
        // an empty string rather than a JSON reward.
        assertEquals("", last("_OnAccumulatedRewardGet"));
        assertEquals("", last("_OnVirtualRewardGet"));
    }
}

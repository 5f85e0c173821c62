/*
 * Drives Bee7Publisher's game wall, rewards and banner notifications through its game-facing
 * methods and GameWall.rewardEarned. Each test then reads the messages sent to the "Bee7Publisher"
 * object after setUp's recorded count. start() loads ONE_GAME and sets a 1.5 reward factor, so
 * non-video rewards of 10 come back as 15. The wall is inflated into the activity's
 * softViewPlaceholder, and tests inspect its children directly. tearDown hides the wall before
 * destroying the activity so its views are removed through the publisher.
 */
package com.ixtenix.unity.bee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cybeto.gamewall.GameWall;
import com.cybeto.sdk.common.ExternalDebugToolsDialog;
import com.cybeto.sdk.common.Reward;
import com.ixtenix.mytalkinghank.gamewall.GameWallHeaderMTH;
import com.ixtenix.unity.GameMessages;
import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Bee7PublisherTest {
    /**
     * One minigame whose id names the icon drawable and whose name becomes the button text in the
     * wall.
     */
    private static final String ONE_GAME = "[{\"id\":\"pb_fill\",\"name\":\"Dive\"}]";

    private ActivityController<UnityHelper> controller;
    private UnityHelper activity;
    private Bee7Publisher publisher;
    private ViewGroup placeholder;
    private int before;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(UnityHelper.class).setup();
        activity = controller.get();
        publisher = activity.getBee7Publisher();
        placeholder = activity.findViewById(R.id.softViewPlaceholder);
        idle();
        // Only messages after this index count, so replies the activity sent while starting don't
        // satisfy the assertions.
        before = UnityPlayer.getMessages().size();
    }

    @After
    public void tearDown() {
        publisher.HideGameWall();
        idle();
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> sent() {
        return GameMessages.sentTo("Bee7Publisher", before);
    }

    private int lastAmount(String method) throws Exception {
        // Reward messages carry a JSON array; only the first entry's amount is read.
        return new JSONArray(GameMessages.lastTo("Bee7Publisher", method, before)).getJSONObject(0)
                .getInt("virtualCurrencyAmount");
    }

    private void start() {
        publisher.StartPublisher(ONE_GAME);
        publisher.SetRewardFactor(1.5f);
        idle();
    }

    private void startAndShow() {
        start();
        publisher.ShowGameWall();
        idle();
    }

    private static Reward reward(int amount, boolean video) {
        return new Reward("{\"virtualCurrencyAmount\":" + amount + ",\"videoReward\":" + video + "}");
    }

    @Test
    public void gameWallRewardsTimesTheFactorOpensAndClosesOnBack() throws Exception {
        start();
        assertTrue(sent().contains("GameWallAvailable:true"));
        // A non-video reward of 10 times the factor 1.5 gives 15.
        GameWall.rewardEarned(reward(10, false));
        idle();
        assertEquals(15, lastAmount("OnRewardClaim"));

        publisher.ShowGameWall();
        idle();
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(1, placeholder.getChildCount());

        // Back is routed to the publisher while the wall shows, closing it and hiding the
        // placeholder.
        activity.onBackPressed();
        idle();
        assertTrue(sent().contains("CloseGameWall:"));
        assertEquals(View.GONE, placeholder.getVisibility());
        assertFalse(publisher.isGameWallVisible());
    }

    @Test
    public void hideGameWallTellsTheGameAndCancelsTheNativeDialog() {
        startAndShow();
        int beforeHide = UnityPlayer.getMessages().size();
        publisher.HideGameWall();
        idle();

        assertTrue(sent().contains("CloseGameWall:"));
        assertTrue(GameMessages.sentTo(UnityHelper.DEFAULT_GAME_OBJECT, beforeHide).contains("_NativeDialogCancelled:"));
    }

    @Test
    public void videoRewardsAreNotScaled() throws Exception {
        start();
        GameWall.rewardEarned(reward(15, true));
        idle();
        // Video rewards skip the factor: 15 stays 15.
        assertEquals(15, lastAmount("OnRewardClaim"));
    }

    @Test
    public void rewardWhileNotificationsShowWaitsForTheBannerTheGameOpens() throws Exception {
        start();
        // With notifications showing, a reward is held back: the game is asked to show a banner
        // instead of getting OnRewardClaim.
        publisher.ToggleNotificationShowing(true);
        GameWall.rewardEarned(reward(10, false));
        idle();
        assertTrue(sent().contains("OnBannerNotificationShowRequest:"));
        assertFalse(sent().toString().contains("OnRewardClaim"));

        publisher.ShowBannerNotification();
        idle();
        assertTrue(sent().contains("OnBannerNotificationVisibilityChanged:true"));
        // Showing the banner releases the held reward as an instant claim, still scaled: 10 × 1.5
        // = 15.
        assertEquals(15, lastAmount("OnInstantRewardClaim"));

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner is added as the last child of the content view, so that child is clicked.
        content.getChildAt(content.getChildCount() - 1).performClick();
        idle();
        List<String> sent = sent();
        assertTrue(sent.contains("OnBannerNotificationClick:"));
        assertTrue(sent.contains("OnGameWallShowRequest:"));
        // After the click, hiding the banner is reported third from last, before the click and
        // show-wall messages.
        assertEquals("OnBannerNotificationVisibilityChanged:false", sent.get(sent.size() - 3));
    }

    @Test
    public void rewardWhileTheWallShowsIsBannedAtOnceWithoutAskingTheGame() throws Exception {
        startAndShow();
        // While the wall is visible, the reward is claimed at once with no banner request.
        GameWall.rewardEarned(reward(10, false));
        idle();

        assertFalse(sent().contains("OnBannerNotificationShowRequest:"));
        assertEquals(15, lastAmount("OnInstantRewardClaim"));
    }

    @Test
    public void pickingAMinigameOpensItWithoutCloseGameWall() {
        startAndShow();
        // The wall's first child is the header; the minigame buttons follow it.
        ViewGroup wall = (ViewGroup) placeholder.getChildAt(0);
        Button game = (Button) wall.getChildAt(1);
        assertEquals("Dive", game.getText().toString());
        // The icon is the drawable named by the id, masked to the mask's size.
        assertEquals(64, game.getCompoundDrawables()[0].getIntrinsicWidth());

        game.performClick();
        idle();
        assertTrue(sent().contains("OpenMinigame:pb_fill"));
        assertFalse(sent().contains("CloseGameWall:"));
        assertFalse(publisher.isGameWallVisible());
    }

    @Test
    public void wallWithoutMinigamesIsUnavailableUntilSomeArrive() {
        // Unparsable minigame JSON leaves the wall empty and reported unavailable until
        // UpdateMinigames supplies games.
        publisher.StartPublisher("not json");
        idle();
        assertEquals("GameWallAvailable:false", sent().get(sent().size() - 1));

        publisher.UpdateMinigames(ONE_GAME);
        idle();
        assertEquals("GameWallAvailable:true", sent().get(sent().size() - 1));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void headerIsSizedToTheDisplayAndItsBackButtonClosesTheWall() {
        startAndShow();
        GameWallHeaderMTH header = (GameWallHeaderMTH) ((ViewGroup) placeholder.getChildAt(0)).getChildAt(0);
        // 135 design pixels by height against 1440: 135 * 1080 / 1440 = 101.
        assertEquals(101, header.getLayoutParams().height);

        header.findViewById(com.ixtenix.mytalkinghank.R.id.gamewallHeaderButtonClose).performClick();
        idle();
        assertTrue(sent().contains("CloseGameWall:"));
        assertFalse(publisher.isGameWallVisible());
    }

    @Test
    public void startedWallReportsItsTrackingInfoAndTheSettingsOpenTheDebugTools() throws Exception {
        start();
        JSONObject info = new JSONObject(GameMessages.lastTo("Bee7Publisher", "OnTrackingInfoReceived", before));
        // StartPublisher sends tracking info whose reportingId must be filled.
        assertFalse(info.getString("reportingId").isEmpty());

        publisher.ShowBee7Settings();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ExternalDebugToolsDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

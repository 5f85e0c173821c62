/*
 * Keeps the game wall's settings until the wall exists, then forwards them. The setters store the
 * test vendor id, age gate and test variant, and startPublisher applies them to the GameWall it
 * builds just before starting it. Setters called after that also reach the live wall at once. The
 * mini-games list and views interface are read only inside startPublisher, so setting them later
 * does not change a running wall. All the wall's reports arrive through one listener, which passes
 * them to the bus, the reward interface, hide() or the overridable hooks.
 */
package com.ixtenix.gamewall.publisher;

import android.app.Activity;

import com.cybeto.gamewall.Bee7InnerAppImpl;
import com.cybeto.gamewall.GameWall;
import com.cybeto.gamewall.interfaces.Bee7GameWallViewsInterface;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the Bee7 game wall for the app: starts it with the game's own mini-games, passes its rewards on, reports
 * whether it has anything to show (event 12001 with a Boolean on the bus it is given) and turns its other
 * reports into the hooks below. Showing and hiding the wall's view is the subclass's.
 */
public abstract class GameWallPublisherManager {
    /**
     * Event id fired on the bus given to startPublisher each time the wall's availability changes.
     */
    public static final int EVENT_GAME_WALL_AVAILABLE = 12001;

    /**
     * Receives each reward the wall reports as earned; the listener passes it on without
     * filtering.
     */
    public interface RewardInterface {
        void giveReward(Reward reward);
    }

    private final Activity activity;
    /**
     * Null until startPublisher runs; the setters and onGameWallButtonImpression check for null,
     * so they can be called before start.
     */
    private GameWall gameWall;
    /**
     * Starts empty, so a wall started without setLocalMinigames gets no local offers; a null list
     * set here makes startPublisher throw when it copies the list.
     */
    private List<Bee7InnerAppImpl> localMinigames = new ArrayList<Bee7InnerAppImpl>();
    private Bee7GameWallViewsInterface viewsInterface;
    private String testVendorId;
    private boolean ageGatePassed;
    private String testVariant;

    protected GameWallPublisherManager(Activity activity) {
        this.activity = activity;
    }

    public void startPublisher(String apiKey, String scheme, final EventBus bus, final RewardInterface rewardInterface) {
        // The mini-games are copied into a fresh list of AppOffer, so later changes to the
        // caller's list are not seen by the wall.
        gameWall = new GameWall(activity, apiKey, scheme, new ArrayList<AppOffer>(localMinigames), viewsInterface,
                new GameWall.Listener() {
                    @Override
                    public void onAvailableChange(boolean available) {
                        bus.fireEvent(EVENT_GAME_WALL_AVAILABLE, available);
                    }

                    @Override
                    public void onRewardEarned(Reward reward) {
                        rewardInterface.giveReward(reward);
                    }

                    @Override
                    public void onBannerNotificationShowRequest() {
                        GameWallPublisherManager.this.onBannerNotificationShowRequest();
                    }

                    @Override
                    public void onBannerNotificationClick() {
                        GameWallPublisherManager.this.onBannerNotificationClick();
                    }

                    @Override
                    public void onBannerNotificationVisibilityChanged(boolean visible) {
                        GameWallPublisherManager.this.onBannerNotificationVisibilityChanged(visible);
                    }

                    @Override
                    public void onGameWallShowRequest() {
                        GameWallPublisherManager.this.onGameWallShowRequest();
                    }

                    @Override
                    public void onClose() {
                        // A close from inside the wall goes through the subclass's hide(), so any
                        // veto or cleanup there applies to it too.
                        hide();
                    }

                    @Override
                    public void onReportingId(String reportingId, long configTimestamp) {
                        GameWallPublisherManager.this.onReportingId(reportingId, configTimestamp);
                    }
                });
        // Values set before start are applied here, before start(), so the wall begins with them;
        // settings never set pass null or false.
        gameWall.setTestVendorId(testVendorId);
        gameWall.setAgeGate(ageGatePassed);
        gameWall.setTestVariant(testVariant);
        gameWall.start();
    }

    /** Null until {@link #startPublisher} has run. */
    public GameWall getGameWall() {
        return gameWall;
    }

    public abstract boolean isGameWallVisible();

    public abstract void show();

    public abstract void hide();

    /** The back key closes the wall while it shows. */
    public void onBackPressed() {
        // When the wall is not visible the press is left alone; nothing is returned, so callers
        // can't tell whether it was used.
        if (isGameWallVisible()) {
            hide();
        }
    }

    /**
     * The list is kept by reference until startPublisher copies it.
     */
    public void setLocalMinigames(List<Bee7InnerAppImpl> minigames) {
        localMinigames = minigames;
    }

    public void setBee7GameWallViewsInterface(Bee7GameWallViewsInterface viewsInterface) {
        this.viewsInterface = viewsInterface;
    }

    public void setTestVendorId(String vendorId) {
        testVendorId = vendorId;
        if (gameWall != null) {
            gameWall.setTestVendorId(vendorId);
        }
    }

    public void setAgeGate(boolean hasPassed) {
        ageGatePassed = hasPassed;
        if (gameWall != null) {
            gameWall.setAgeGate(hasPassed);
        }
    }

    public void setTestVariant(String variant) {
        testVariant = variant;
        if (gameWall != null) {
            gameWall.setTestVariant(variant);
        }
    }

    /**
     * Before startPublisher the impression is dropped, not queued.
     */
    public void onGameWallButtonImpression() {
        if (gameWall != null) {
            gameWall.onGameWallButtonImpression();
        }
    }

    // What the wall asks of the app; nothing by default.

    public void onGameWallShowRequest() {
    }

    public void onBannerNotificationShowRequest() {
    }

    public void onBannerNotificationClick() {
    }

    public void onBannerNotificationVisibilityChanged(boolean visible) {
    }

    public void onReportingId(String reportingId, long configTimestamp) {
    }
}

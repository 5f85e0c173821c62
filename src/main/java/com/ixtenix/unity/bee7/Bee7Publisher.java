/*
 * Bridges a Unity game and an Android game-wall library, turning @UnityCallback calls into
 * UI-thread actions on a GameWallPublisherManagerV2 and sending the manager's callbacks back as
 * UnityHelper.unitySendMessage messages. The manager is built in the constructor, but its game
 * wall only exists after StartPublisher runs initializeBee7Gamewall, so most entry points check
 * getGameWall() for null first. Until then, EventBus events with id -1 are buffered in
 * preSetupEvents and replayed once setup is done. Rewards from the wall pass through
 * onRewardClaim, which scales non-video currency by gameRewardFactor before forwarding them as
 * JSON. setBee7GameWallViewsInterface and setImmersiveMode must be called before StartPublisher,
 * because their values are read only during initialization.
 */
package com.ixtenix.unity.bee7;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.cybeto.gamewall.Bee7InnerAppImpl;
import com.cybeto.gamewall.enums.BannerNotificationPosition;
import com.cybeto.gamewall.interfaces.Bee7GameWallViewsInterface;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.publisher.OnOfferListener;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.ixtenix.gamewall.publisher.GameWallPublisherManager;
import com.ixtenix.gamewall.publisher.GameWallPublisherManagerV2;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.EventPair;
import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityCallback;
import com.ixtenix.unity.UnityHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bee7Publisher implements EventListener {
    private Bee7GameWallViewsInterface bee7GameWallViewsInterface;
    /**
     * Replaced on every StartPublisher or UpdateMinigames call. It is handed to the manager only
     * once, in initializeBee7Gamewall, so later updates reach the wall through updateMinigames
     * instead.
     */
    private LinkedList<Bee7InnerAppImpl> minigames;

    private String bee7ApiKey;
    private String bee7Scheme;
    /**
     * Set by openMinigame and cleared by hideView on the next close. While it is true, closing the
     * wall does not send "CloseGameWall" to Unity.
     */
    private boolean closeToMinigame = false;

    /**
     * Insertion-ordered, so buffered events are replayed in arrival order. An EventPair equal to
     * one already held is stored once.
     */
    private LinkedHashSet<EventPair> preSetupEvents = new LinkedHashSet<>();
    private UnityHelper main;
    private GameWallPublisherManager gameWallPublisherManager;
    private String storeId;
    private boolean immersiveMode = false;

    /**
     * Multiplies the currency amount of every non-video reward. For example, 33 with a factor of
     * 1.5 gives 49.5, and the int cast stores 49.
     */
    private float gameRewardFactor = 1.0f;

    public Bee7Publisher(final UnityHelper main, String apiKey, String scheme) {
        // Passes an empty store id. It is non-null, so initializeBee7Gamewall still passes it to
        // setStoreId.
        this(main, apiKey, scheme, "");
    }

    public Bee7Publisher(
            final UnityHelper main, String apiKey,
            String scheme, String storeId) {
        this.main = main;
        this.bee7ApiKey = apiKey;
        this.bee7Scheme = scheme;
        this.storeId = storeId;

        // The manager exists from construction onward, but getGameWall() can return null until
        // startPublisher has been called in initializeBee7Gamewall. The anonymous subclass
        // forwards each manager callback to the "Bee7Publisher" Unity object.
        gameWallPublisherManager =
                new GameWallPublisherManagerV2(main, (ViewGroup) main.findViewById(R.id.softViewPlaceholder)) {
                    @Override
                    public void onGameWallShowRequest() {
                        UnityHelper.unitySendMessage(
                                "Bee7Publisher", "OnGameWallShowRequest", "");
                    }

                    @Override
                    public void onBannerNotificationShowRequest() {
                        // When the wall is already on screen the banner is shown at once.
                        // Otherwise Unity is asked to decide, and it can call
                        // ShowBannerNotification later.
                        if (Bee7Publisher.this.gameWallPublisherManager.isGameWallVisible()) {
                            Bee7Publisher.this.showBannerNotification();
                        } else {
                            UnityHelper.unitySendMessage(
                                    "Bee7Publisher", "OnBannerNotificationShowRequest", "");
                        }
                    }

                    @Override
                    public void onBannerNotificationClick() {
                        UnityHelper.unitySendMessage("Bee7Publisher", "OnBannerNotificationClick", "");
                    }

                    @Override
                    public void onBannerNotificationVisibilityChanged(boolean visible) {
                        String strVisible = visible ? "true" : "false";
                        UnityHelper.unitySendMessage(
                                "Bee7Publisher", "OnBannerNotificationVisibilityChanged",
                                strVisible);
                    }

                    @Override
                    public boolean onGameWallWillClose() {
                        // Runs the same close path as a direct hideView call, so the
                        // closeToMinigame check applies here too.
                        hideView();
                        return false;
                    }

                    @Override
                    public void onReportingId(String reportingId, long configTs) {
                        JSONObject data = new JSONObject();

                        try {
                            data.put("reportingId", reportingId);
                            // The timestamp is stored as a string, not a JSON number. For example,
                            // 1700 becomes "1700".
                            data.put("configTimestamp", String.valueOf(configTs));
                            UnityHelper.unitySendMessage(
                                    "Bee7Publisher", "OnTrackingInfoReceived", data.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void hideView() {
                        // A close caused by openMinigame stays silent, because Unity has already
                        // received "OpenMinigame". The flag is reset afterwards in either case, so
                        // only the first close after opening a minigame is skipped.
                        if (!Bee7Publisher.this.closeToMinigame) {
                            UnityHelper.unitySendMessage("Bee7Publisher", "CloseGameWall", "");
                        }

                        Bee7Publisher.this.closeToMinigame = false;
                    }

                    @Override
                    public void onVisibleChange(boolean visible, boolean animating) {
                        super.onVisibleChange(visible, animating);
                        // Reacts only once the wall is fully hidden and no animation is running.
                        // Intermediate animation states send nothing.
                        if (!visible && !animating) {
                            UnityHelper.runOnUiThreadCustom(new Runnable() {
                                @Override
                                public void run() {
                                    UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
                                }
                            });
                        }
                    }
                };

        // The same four ids must stay in sync with the switch in onEvent. Any other id that
        // reaches onEvent throws.
        EventBus.getInstance().addListener(-10, this);
        EventBus.getInstance().addListener(-1, this);
        EventBus.getInstance().addListener(GameWallPublisherManager.EVENT_GAME_WALL_AVAILABLE, this);
        EventBus.getInstance().addListener(-6, this);
    }

    private boolean checkAndOpenSoftView(int id) {
        boolean use = true;
        if (use) {
            if (gameWallPublisherManager == null) {
                use = false;
            } else {
                // Notifications are enabled before show() and disabled before hide() in
                // checkAndCloseSoftView. Both changes are posted to the UI thread.
                toggleNotificationShowing(true);
                gameWallPublisherManager.show();
            }
        }

        return use;
    }

    private void checkAndCloseSoftView(int id) {
        if (gameWallPublisherManager != null) {
            toggleNotificationShowing(false);
            gameWallPublisherManager.hide();
        }

    }

    @UnityCallback
    public void StartPublisher(String minigamesJson) {
        // Parsing runs on the calling thread. Only the game-wall setup and the replay are posted
        // to the UI thread.
        minigames = parseJSONtoMinigameList(minigamesJson);

        UnityHelper.runOnUiThreadCustom(new Runnable() {

            @Override
            public void run() {

                // Must come before the replay: with the game wall created, a replayed -1 event no
                // longer gets buffered.
                initializeBee7Gamewall();

                // replay events that arrived before the game wall existed
                for (EventPair eventPair : preSetupEvents) {
                    onEvent(eventPair.eventId, eventPair.data);
                }
                preSetupEvents.clear();

            }
        });

    }

    @UnityCallback
    public void UpdateMinigames(String minigamesJson) {
        minigames = parseJSONtoMinigameList(minigamesJson);
        // Reaches the wall only if the game wall already exists at call time. Before
        // StartPublisher, the new list is kept in the minigames field and is picked up during
        // initialization.
        updateMinigames(minigames);
    }

    @UnityCallback
    public void SetOfferTypes(final int offerType) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {

            @Override
            public void run() {

                // Maps 0 to ANY, 1 to XPROMO, 2 to OTHER and 3 to NONE. Any other value, for
                // example 7, keeps the ANY default.
                Publisher.AppOffersType appOfferType = Publisher.AppOffersType.ANY;
                switch (offerType) {
                    case 0:
                        appOfferType = Publisher.AppOffersType.ANY;
                        break;
                    case 1:
                        appOfferType = Publisher.AppOffersType.XPROMO;
                        break;
                    case 2:
                        appOfferType = Publisher.AppOffersType.OTHER;
                        break;
                    case 3:
                        appOfferType = Publisher.AppOffersType.NONE;
                        break;
                    default:
                }

                if (gameWallPublisherManager.getGameWall() != null) {
                    gameWallPublisherManager.getGameWall().requestAppOffersOfType(appOfferType);
                }
            }
        });

    }


    @UnityCallback
    public void ToggleNotificationShowing(final boolean show) {
        toggleNotificationShowing(show);
    }


    public void toggleNotificationShowing(final boolean show) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {

            @Override
            public void run() {
                new StringBuilder("debug bee7gamewall ToggleNotificationShowing() 1").append(show);
                if (gameWallPublisherManager.getGameWall() != null) {
                    new StringBuilder("debug bee7gamewall ToggleNotificationShowing() 2").append(show);
                    gameWallPublisherManager.getGameWall().toggleNotificationShowing(show);
                }
            }
        });
    }

    @UnityCallback
    public void SetVirtualCurrencyState(final boolean lowCurrency) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {

            @Override
            public void run() {
                if (gameWallPublisherManager.getGameWall() != null) {
                    new StringBuilder("debug bee7gamewall setVirtualCurrencyState() ").append(lowCurrency);
                    gameWallPublisherManager.getGameWall().setVirtualCurrencyState(lowCurrency);
                }
            }
        });
    }

    @UnityCallback
    public void ShowBannerNotification() {
        showBannerNotification();
    }

    public void showBannerNotification() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (gameWallPublisherManager.getGameWall() != null) {
                    // The activity's root content view is where the banner attaches.
                    View v = main.findViewById(android.R.id.content);

                    Reward r = gameWallPublisherManager.getGameWall().a(v, BannerNotificationPosition.TOP_DOWN);
                    // A null result means no banner reward, so nothing is sent. Otherwise the
                    // reward is scaled like in onRewardClaim and sent as a one-item collection.
                    if (r != null) {
                        if (!r.isVideoReward()) {
                            r.setVirtualCurrencyAmount((int) (r.getVirtualCurrencyAmount() * gameRewardFactor));
                        }
                        RewardCollection rc = new RewardCollection(new ArrayList<Reward>());
                        rc.add(r);
                        UnityHelper.unitySendMessage("Bee7Publisher", "OnInstantRewardClaim", rc.toJson().toString());
                    }
                }

            }
        });
    }

    @UnityCallback
    public void CloseBannerNotification() {
        closeBannerNotification();
    }

    public void closeBannerNotification() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (gameWallPublisherManager.getGameWall() != null) {
                    gameWallPublisherManager.getGameWall().closeBannerNotification();
                }
            }
        });
    }


    private LinkedList<Bee7InnerAppImpl> parseJSONtoMinigameList(String json) {

        LinkedList<Bee7InnerAppImpl> data = new LinkedList<>();
        try {
            // If a record fails to parse, the catch ends the loop and the records parsed so far
            // are returned. For example, if the third record has no "name", the first two are
            // kept. Invalid JSON as a whole gives an empty list, never null.
            final JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); ++i) {

                JSONObject rec = jsonArray.getJSONObject(i);

                final String id = rec.getString("id");
                String name = rec.getString("name");

                // Tapping the minigame entry calls the Callable, which starts openMinigame with
                // this record's id. Its Boolean result is null.
                Bee7InnerAppImpl minigame =
                        new Bee7InnerAppImpl(id, getDrawableFromName(id), name,
                                new Callable<Boolean>() {
                                    @Override
                                    public Boolean call() throws Exception {

                                        openMinigame(id);
                                        return null;
                                    }
                                },
                                false, 0, null);
                data.add(minigame);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void onEvent(int actionID, Object eventInfo) {
        switch (actionID) {
            case -10:
                gameWallPublisherManager.onBackPressed();
                break;

            case GameWallPublisherManager.EVENT_GAME_WALL_AVAILABLE:
                // Only a Boolean true payload reports "true". Every other value reports "false".
                if (eventInfo.equals(true)) {
                    UnityHelper.unitySendMessage("Bee7Publisher", "GameWallAvailable", "true");
                } else {
                    UnityHelper.unitySendMessage("Bee7Publisher", "GameWallAvailable", "false");
                }
                break;
            case -1:
                // Buffered only while the game wall is missing. Once it exists, a -1 event does
                // nothing here.
                if (gameWallPublisherManager.getGameWall() == null) {
                    preSetupEvents.add(new EventPair(actionID, eventInfo));
                }

                break;
            case -6:
                // gone with its activity: the next activity's publisher answers from now on
                EventBus.getInstance().removeListener(this);
                break;
            default:
                throw new IllegalStateException("Unhandeled action: " + actionID);
        }
    }

    public void onRewardClaim(final Reward reward) {
        // Later steps run only when a(reward) returns false.
        if (!gameWallPublisherManager.getGameWall().a(reward)) {
            if (!reward.isVideoReward()) {
                reward.setVirtualCurrencyAmount((int) (reward.getVirtualCurrencyAmount() * gameRewardFactor));
            }
            RewardCollection rc = new RewardCollection(new ArrayList<Reward>());
            rc.add(reward);

            // While the wall is visible, the reward is sent as an instant claim and also passed to
            // a(reward, main) on the UI thread. Otherwise Unity gets a plain "OnRewardClaim".
            if (isGameWallVisible()) {
                UnityHelper.runOnUiThreadCustom(new Runnable() {
                    @Override
                    public void run() {
                        if (gameWallPublisherManager != null) {
                            gameWallPublisherManager.getGameWall().a(reward, main);
                        }
                    }
                });
                UnityHelper.unitySendMessage("Bee7Publisher", "OnInstantRewardClaim", rc.toJson().toString());
            } else {
                UnityHelper.unitySendMessage("Bee7Publisher", "OnRewardClaim", rc.toJson().toString());
            }

        }

    }

    @UnityCallback
    public void SetRewardFactor(final float rewardFactor) {
        // Not posted to the UI thread. It only affects rewards scaled after this call.
        gameRewardFactor = rewardFactor;
    }

    @UnityCallback
    public void ShowReward(final String data) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // Builds the Reward from the data string Unity supplies.
                Reward reward = new Reward(data);
                if (gameWallPublisherManager != null) {
                    gameWallPublisherManager.getGameWall().a(reward, main);
                }
            }
        });
    }

    @UnityCallback
    public void OnGameWallButtonImpression() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (gameWallPublisherManager != null) {
                    gameWallPublisherManager.onGameWallButtonImpression();
                }
            }
        });
    }

    @UnityCallback
    public void SetAgeGate(final boolean hasPassed) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (gameWallPublisherManager != null) {
                    gameWallPublisherManager.setAgeGate(hasPassed);
                }
            }
        });
    }

    @UnityCallback
    public void SetTestVariant(final String variant) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (gameWallPublisherManager != null) {
                    gameWallPublisherManager.setTestVariant(variant);
                }
            }
        });
    }

    @UnityCallback
    public void ShowGameWall() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                openGameWall();
            }
        });

    }

    @UnityCallback
    public void HideGameWall() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // Closes any open banner before hiding the wall itself.
                if (gameWallPublisherManager.getGameWall() != null) {
                    gameWallPublisherManager.getGameWall().closeBannerNotification();
                }
                checkAndCloseSoftView(19873568);
            }
        });

    }

    @UnityCallback
    public void ExternalMiniGameWillOpen() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                gameWallPublisherManager.getGameWall().hideMinigameLoadingDialog();
            }
        });
    }

    @UnityCallback
    public void ShowBee7Settings() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (gameWallPublisherManager != null && gameWallPublisherManager.getGameWall() != null) {
                    gameWallPublisherManager.getGameWall().showDebugTools();
                }
            }
        });
    }

    @UnityCallback
    public void Bee7ShowGameWallWithNotifications(final String notifications) {
        new StringBuilder("debug bee7gamewall Bee7Publisher.Bee7ShowGameWallWithNotifications() called    notifications = ").append(notifications);
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // Unlike ShowGameWall, this opens the wall only once the game wall exists. Before
                // that, the call is dropped and nothing is sent to Unity.
                if (gameWallPublisherManager != null && gameWallPublisherManager.getGameWall() != null) {
                    gameWallPublisherManager.getGameWall().updateCustomNotifications(notifications);
                    openGameWall();
                }
            }
        });
    }

    private void openGameWall() {
        // With no manager, Unity gets "_NativeDialogCancelled", the same message sent when the
        // wall finishes hiding.
        if (gameWallPublisherManager != null) {
            checkAndOpenSoftView(19873568);
        } else {
            UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
        }
    }

    public void openMinigame(String id) {
        // Set before the message is sent, so the hideView that follows the close sees the flag.
        closeToMinigame = true;
        UnityHelper.unitySendMessage("Bee7Publisher", "OpenMinigame", id);
    }

    private Drawable getDrawableFromName(String drawableName) {
        // getIdentifier returns 0 when no drawable has this name. The minigame is then built with
        // a null icon.
        int id = main.getResources().getIdentifier(drawableName, "drawable", main.getPackageName());
        Drawable drawable = null;
        if (id != 0) {
            Bitmap bitmap = cropImage(id);
            drawable = new BitmapDrawable(main.getResources(), bitmap);
        }
        return drawable;
    }

    // masks the icon to the shape of minigame_icon_mask
    private Bitmap cropImage(int id) {
        // The output has the mask's size. The source is drawn at its top-left corner, so any part
        // beyond the mask's width or height is cut off. DST_IN keeps source pixels only where the
        // mask is opaque.
        Bitmap src = BitmapFactory.decodeResource(main.getResources(), id);
        Bitmap mask = BitmapFactory.decodeResource(main.getResources(), R.drawable.minigame_icon_mask);
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(src, 0, 0, null);
        canvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(null);

        return result;
    }

    private void initializeBee7Gamewall() {
        gameWallPublisherManager.setTestVendorId("");

        // Minigames and the views interface must be set before startPublisher, so the wall is
        // created with them.
        gameWallPublisherManager.setLocalMinigames(minigames);
        gameWallPublisherManager.setBee7GameWallViewsInterface(bee7GameWallViewsInterface);

        // Every reward the manager grants goes through onRewardClaim for scaling and delivery to
        // Unity.
        gameWallPublisherManager.startPublisher(bee7ApiKey, bee7Scheme, EventBus.getInstance(), new GameWallPublisherManager.RewardInterface() {
            @Override
            public void giveReward(Reward reward) {
                onRewardClaim(reward);
            }
        });

        if (gameWallPublisherManager != null && gameWallPublisherManager.getGameWall() != null) {
            // The three-argument constructor leaves this as an empty string, which still passes
            // this check.
            if (storeId != null) {
                gameWallPublisherManager.getGameWall().setStoreId(storeId);
            }

            gameWallPublisherManager.getGameWall().setOnOfferListener(new OnOfferListener() {

                @Override
                public void onOfferConnected(String packageName) {
                    ("debug bee7gamewall GA: Installed " + packageName).toString();
                }

                @Override
                public void onOfferDisconnected(String packageName) {
                    ("debug bee7gamewall GA: Uninstalled " + packageName).toString();
                }

                @Override
                public void onConnectedOfferClick(String packageName) {
                    ("debug bee7gamewall GA: Open " + packageName).toString();
                }

            });
        }

        // Reads immersiveMode as it is at initialization. Calling setImmersiveMode later has no
        // effect on this wall.
        gameWallPublisherManager.getGameWall().setImmersiveMode(immersiveMode);
    }

    private void updateMinigames(final List<Bee7InnerAppImpl> updatedMinigames) {
        if (gameWallPublisherManager.getGameWall() != null) {
            UnityHelper.runOnUiThreadCustom(new Runnable() {
                @Override
                public void run() {
                    // Copies the minigames into a List<AppOffer>, the type updateMiniGames takes.
                    List<AppOffer> minigamesToAdd = new ArrayList<AppOffer>();
                    if (updatedMinigames != null) {
                        for (AppOffer ao : updatedMinigames) {
                            minigamesToAdd.add(ao);
                        }
                        gameWallPublisherManager.getGameWall().updateMiniGames(minigamesToAdd);
                    }
                }
            });
        }
    }

    public boolean isGameWallVisible() {
        if (gameWallPublisherManager != null) {
            // Returns false when there is no manager.
            return gameWallPublisherManager.isGameWallVisible();
        }

        return false;
    }

    public void setBee7GameWallViewsInterface(Bee7GameWallViewsInterface bee7GameWallViewsInterface) {
        this.bee7GameWallViewsInterface = bee7GameWallViewsInterface;
    }

    public void setImmersiveMode(boolean immersiveMode) {
        this.immersiveMode = immersiveMode;
    }

}

/*
 * Stand-in for the Bee7 SDK's game wall (the object the app's GameWallPublisherManager drives). The offer
 * service is not rebuilt: the wall shows a header and the game's own mini-games, is available while it has an
 * API key and a mini-game to show, keeps a reward that arrives while notifications show for a banner
 * notification, and shows rewards in a toast. It has no Bee7 servers, so rewards arrive only through
 * rewardEarned (the service's report of an earned reward), which only a test calls. Once started it reports
 * the id this install reports under (made at the first start and kept, with the time of that configuration),
 * and its debug tools are the SDK's backend dialog.
 */
package com.cybeto.gamewall;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cybeto.gamewall.enums.BannerNotificationPosition;
import com.cybeto.gamewall.interfaces.Bee7GameWallViewsInterface;
import com.cybeto.gamewall.interfaces.GamewallHeaderCallbackInterface;
import com.cybeto.gamewall.views.CustomGameWallHeader;
import com.cybeto.sdk.common.ExternalDebugToolsDialog;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.OnOfferListener;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;

import java.util.List;
import java.util.UUID;

public class GameWall {
    /** What the wall reports to the app, on the main thread. */
    public interface Listener {
        void onAvailableChange(boolean available);

        void onRewardEarned(Reward reward);

        void onBannerNotificationShowRequest();

        void onBannerNotificationClick();

        void onBannerNotificationVisibilityChanged(boolean visible);

        void onGameWallShowRequest();

        void onReportingId(String reportingId, long configTimestamp);

        /** The player closed the wall or left it for a mini-game. */
        void onClose();
    }

    private static GameWall started;

    private final Activity activity;
    private final String apiKey;
    private final Bee7GameWallViewsInterface viewsInterface;
    private final Listener listener;
    private List<AppOffer> miniGames;
    private boolean available;
    private boolean notificationsShowing;
    private Reward bannerReward;
    private LinearLayout view;
    private View banner;

    /** {@code scheme} is the link that brings players back from offered apps; the stand-in opens none. */
    public GameWall(Activity activity, String apiKey, String scheme, List<AppOffer> miniGames,
            Bee7GameWallViewsInterface viewsInterface, Listener listener) {
        this.activity = activity;
        this.apiKey = apiKey;
        this.miniGames = miniGames;
        this.viewsInterface = viewsInterface;
        this.listener = listener;
    }

    public void start() {
        started = this;
        SharedPreferences prefs = activity.getSharedPreferences("bee7GameWall", Context.MODE_PRIVATE);
        if (!prefs.contains("reportingId")) {
            prefs.edit().putString("reportingId", UUID.randomUUID().toString())
                    .putLong("configTimestamp", System.currentTimeMillis()).commit();
        }
        listener.onReportingId(prefs.getString("reportingId", null), prefs.getLong("configTimestamp", 0));
        available = hasContent();
        listener.onAvailableChange(available);
    }

    /** The reward service reports a reward earned by the player of the wall started last. */
    public static void rewardEarned(final Reward reward) {
        final GameWall wall = started;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (wall != null) {
                    wall.listener.onRewardEarned(reward);
                }
            }
        });
    }

    public View getView() {
        if (view == null) {
            view = new LinearLayout(activity);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setBackgroundColor(Color.rgb(61, 43, 107));
            GamewallHeaderCallbackInterface close = new GamewallHeaderCallbackInterface() {
                @Override
                public void onClose() {
                    listener.onClose();
                }
            };
            view.addView(viewsInterface != null ? viewsInterface.getGameWallHeader(activity, close)
                    : new CustomGameWallHeader(activity, close));
            showMiniGames();
        }
        return view;
    }

    private void showMiniGames() {
        view.removeViews(1, view.getChildCount() - 1);
        for (final AppOffer game : miniGames) {
            Button button = new Button(activity);
            button.setText(game.getName());
            button.setCompoundDrawablesWithIntrinsicBounds(game.getIcon(), null, null, null);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    game.open();
                    listener.onClose();
                }
            });
            view.addView(button);
        }
    }

    private boolean hasContent() {
        return apiKey != null && !apiKey.isEmpty() && !miniGames.isEmpty();
    }

    public void updateMiniGames(List<AppOffer> miniGames) {
        this.miniGames = miniGames;
        if (view != null) {
            showMiniGames();
        }
        if (hasContent() != available) {
            available = !available;
            listener.onAvailableChange(available);
        }
    }

    public void toggleNotificationShowing(boolean show) {
        notificationsShowing = show;
    }

    /** True when the wall keeps the reward to hand out with a banner notification (while notifications show). */
    public boolean a(Reward reward) {
        if (!notificationsShowing) {
            return false;
        }
        bannerReward = reward;
        listener.onBannerNotificationShowRequest();
        return true;
    }

    /** Shows the banner notification at the top of {@code content}; returns the reward it hands out, if any. */
    public Reward a(View content, BannerNotificationPosition position) {
        closeBannerNotification();
        TextView text = new TextView(activity);
        text.setText(bannerReward == null ? "New games" : "Reward: " + bannerReward.getVirtualCurrencyAmount());
        text.setBackgroundColor(Color.rgb(241, 196, 15));
        text.setTextColor(Color.BLACK);
        text.setPadding(24, 24, 24, 24);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBannerNotification();
                listener.onBannerNotificationClick();
                listener.onGameWallShowRequest();
            }
        });
        ((ViewGroup) content).addView(text,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        banner = text;
        listener.onBannerNotificationVisibilityChanged(true);
        Reward reward = bannerReward;
        bannerReward = null;
        return reward;
    }

    public void closeBannerNotification() {
        if (banner != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
            banner = null;
            listener.onBannerNotificationVisibilityChanged(false);
        }
    }

    /** Shows a reward to the player. */
    public void a(Reward reward, Activity activity) {
        Toast.makeText(activity, "Reward: " + reward.getVirtualCurrencyAmount(), Toast.LENGTH_SHORT).show();
    }

    /** The SDK's debug dialog, which switches the backend of the publisher's configuration. */
    public void showDebugTools() {
        new ExternalDebugToolsDialog(activity, new DefaultPublisher(activity)).show();
    }

    // The stand-in has no offer service and no loading dialog: these change nothing.

    public void requestAppOffersOfType(Publisher.AppOffersType type) {
    }

    public void setVirtualCurrencyState(boolean lowCurrency) {
    }

    public void hideMinigameLoadingDialog() {
    }

    public void updateCustomNotifications(String notifications) {
    }

    public void setStoreId(String storeId) {
    }

    public void setOnOfferListener(OnOfferListener listener) {
    }

    public void setImmersiveMode(boolean immersiveMode) {
    }

    public void setAgeGate(boolean hasPassed) {
    }

    public void setTestVariant(String variant) {
    }

    public void setTestVendorId(String vendorId) {
    }

    public void onGameWallButtonImpression() {
    }
}

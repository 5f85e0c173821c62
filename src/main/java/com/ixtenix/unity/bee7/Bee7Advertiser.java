/*
 * Bridges Unity calls to an advertiser SDK's rewarded-session API. Most Unity-facing methods post
 * their work to the UI thread and call the SDK only while the advertiser reports itself enabled.
 * Reward lookups and enable changes are sent back to the Unity object named by NATIVE_INTERFACE as
 * reward JSON, or as an empty string when there is no reward. Activity lifecycle events -1, -2 and
 * -6 resume, pause or stop the SDK. start configures and launches the SDK, and it does nothing
 * when the API key is null.
 */
package com.ixtenix.unity.bee7;

import android.app.Activity;

import com.cybeto.sdk.advertiser.Advertiser;
import com.cybeto.sdk.advertiser.DefaultAdvertiser;
import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.UnityCallback;
import com.ixtenix.unity.UnityHelper;

public class Bee7Advertiser implements OnEnableChangeListener, EventListener {

    private static final String NATIVE_INTERFACE = "Bee7Advertiser";
    private static final String TAG = Bee7Advertiser.class.getName();

    private final Activity activity;
    private final String apiKey;
    private final boolean testMode;
    private Advertiser advertiser;

    public Bee7Advertiser(Activity activity, String apiKey, boolean testMode) {
        this.activity = activity;
        this.apiKey = apiKey;
        this.testMode = testMode;


        this.advertiser = new DefaultAdvertiser();

        // Subscribes to resume (-1), pause (-2) and stop (-6) events, the only types onEvent
        // accepts.
        EventBus.getInstance().addListener(-1, this);
        EventBus.getInstance().addListener(-2, this);
        EventBus.getInstance().addListener(-6, this);
    }

    @Override
    public void onEvent(int actionType, Object data) {
        switch (actionType) {

            case -1: {
                advertiser.resume();
                break;
            }

            case -2: {
                advertiser.pause();
                break;
            }

            case -6: {
                advertiser.stop();
                // gone with its activity: the next activity's advertiser answers from now on
                EventBus.getInstance().removeListener(this);
                break;
            }

            // An action type other than these three throws.
            default:
                throw new IllegalStateException(
                        "Unhandeled action: " + actionType);
        }
    }

    private void startAdvertiser(String vendorId, boolean isTestModeEnabled) {
        StringBuilder sb = new StringBuilder("startAdvertiser").append("(")
                .append(vendorId).append(")");

        // Context, API key and enable listener are set before start(null), so the first enable
        // change already reaches onEnableChange.
        advertiser.setContext(activity);
        advertiser.setApiKey(apiKey);
        // The test vendor id depends only on the constructor's testMode flag, not on the method's
        // parameters.
        if (testMode) {
            advertiser.setTestVendorId("outfit7");
        }
        advertiser.setOnEnableChangeListener(this);
        advertiser.start(null);
    }

    @UnityCallback
    public void start() {
        // With a null API key the SDK is never configured or started.
        if (apiKey != null) {
            UnityHelper.runOnUiThreadCustom(new Runnable() {
                @Override
                public void run() {
                    startAdvertiser("", false);
                }
            });
        }
    }


    @UnityCallback
    public void startOrResumeRewardedSession() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (advertiser.isEnabled()) {
                    // SDK failures are printed and swallowed, so Unity receives no error for a
                    // rejected session start.
                    try {
                        advertiser.startOrResumeRewardedSession();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }



    @UnityCallback
    public void pauseRewardedSession() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // Unlike the other session calls, this one reaches the SDK without an enabled
                // check.
                advertiser.pauseRewardedSession();
            }
        });
    }



    @UnityCallback
    public void endRewardedSession(final int points) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (advertiser.isEnabled()) {
                    try {
                        advertiser.endRewardedSession(points);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }



    @UnityCallback
    public void clearReward() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (advertiser.isEnabled()) {
                    advertiser.clearReward();
                }
            }
        });
    }



    @UnityCallback
    public void startGettingAccumulatedReward() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // A disabled advertiser still produces a reply, with an empty payload, so Unity
                // always gets an answer to its request.
                if (!advertiser.isEnabled()) {
                    onAccumulatedRewardGet(null);
                } else {
                    onAccumulatedRewardGet(advertiser.getAccumulatedReward());
                }
            }
        });
    }

    private void onAccumulatedRewardGet(Reward reward) {
        // An empty string tells Unity there is no reward, otherwise the reward's JSON is sent.
        UnityHelper.unitySendMessage(
                NATIVE_INTERFACE, "_OnAccumulatedRewardGet",
                (reward == null ? "" : reward.toJson().toString()));
    }



    @UnityCallback
    public void startGettingVirtualReward(final int quantity) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (!advertiser.isEnabled()) {
                    onVirtualRewardGet(null);
                } else {
                    // quantity goes straight to the SDK's virtual reward lookup, and the result
                    // comes back through _OnVirtualRewardGet.
                    onVirtualRewardGet(advertiser.getVirtualReward(quantity));
                }
            }
        });
    }

    private void onVirtualRewardGet(Reward reward) {
        UnityHelper.unitySendMessage(
                NATIVE_INTERFACE, "_OnVirtualRewardGet",
                (reward == null ? "" : reward.toJson().toString()));
    }



    @UnityCallback
    public void claimReward() {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                if (advertiser.isEnabled()) {
                    try {
                        // Claiming passes null to the SDK, so no completion callback is
                        // registered.
                        advertiser.claimReward(null);
                    } catch (ClaimRewardException e) {
                        // a reward that can't be claimed is ignored
                    }
                }
            }
        });
    }



    @Override
    public void onEnableChange(boolean state) {
        // Enabling sends the virtual reward for a quantity of 1 as JSON, while disabling sends an
        // empty string.
        String json = "";
        if (state) {
            Reward reward = advertiser.getVirtualReward(1);
            json = reward.toJson().toString();
        }
        UnityHelper.unitySendMessage(
                NATIVE_INTERFACE, "_OnEnableChange", json);
    }

}

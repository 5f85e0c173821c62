/*
 * Stand-in for the Bee7 SDK's advertiser (com.cybeto.sdk.advertiser.Advertiser): rewards the player for time
 * spent in this game. Only the members the app calls.
 */
package com.cybeto.sdk.advertiser;

import android.content.Context;

import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;

public interface Advertiser {
    void setContext(Context context);

    void setApiKey(String apiKey);

    void setTestVendorId(String vendorId);

    void setOnEnableChangeListener(OnEnableChangeListener listener);

    /** Starts the advertiser; {@code feedback} is the SDK's start report, which the app doesn't take (null). */
    void start(Object feedback);

    void resume();

    void pause();

    void stop();

    boolean isEnabled();

    void startOrResumeRewardedSession();

    void pauseRewardedSession();

    void endRewardedSession(int points);

    void clearReward();

    Reward getAccumulatedReward();

    Reward getVirtualReward(int quantity);

    /** Claims the accumulated reward; {@code feedback} as in {@link #start(Object)}. */
    void claimReward(Object feedback) throws ClaimRewardException;
}

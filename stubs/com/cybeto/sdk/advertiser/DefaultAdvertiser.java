/*
 * Stand-in for the Bee7 SDK's advertiser (com.cybeto.sdk.advertiser.DefaultAdvertiser). The reward service is
 * not rebuilt: with a context and an API key the advertiser turns on when started; the points of each ended
 * rewarded session add up to the accumulated reward until it is cleared or claimed.
 */
package com.cybeto.sdk.advertiser;

import android.content.Context;

import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultAdvertiser implements Advertiser {
    private Context context;
    private String apiKey;
    private OnEnableChangeListener listener;
    private boolean enabled;
    private boolean sessionOpen;
    private int accumulatedPoints;

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /** The stand-in serves every vendor alike. */
    @Override
    public void setTestVendorId(String vendorId) {
    }

    @Override
    public void setOnEnableChangeListener(OnEnableChangeListener listener) {
        this.listener = listener;
    }

    /** Turns on when a context and an API key are set; without them the advertiser stays off. */
    @Override
    public void start(Object feedback) {
        if (context != null && apiKey != null && !apiKey.isEmpty() && !enabled) {
            enabled = true;
            if (listener != null) {
                listener.onEnableChange(true);
            }
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
        enabled = false;
        sessionOpen = false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void startOrResumeRewardedSession() {
        sessionOpen = true;
    }

    /** The stand-in keeps no session clock: a paused session stays open until it ends. */
    @Override
    public void pauseRewardedSession() {
    }

    @Override
    public void endRewardedSession(int points) {
        if (!sessionOpen) {
            throw new IllegalStateException("No rewarded session to end");
        }
        sessionOpen = false;
        accumulatedPoints += points;
    }

    @Override
    public void clearReward() {
        accumulatedPoints = 0;
    }

    /** Null when no points have accumulated. */
    @Override
    public Reward getAccumulatedReward() {
        return accumulatedPoints == 0 ? null : reward(accumulatedPoints);
    }

    @Override
    public Reward getVirtualReward(int quantity) {
        return enabled ? reward(quantity) : null;
    }

    @Override
    public void claimReward(Object feedback) throws ClaimRewardException {
        if (accumulatedPoints == 0) {
            throw new ClaimRewardException("No reward to claim");
        }
        accumulatedPoints = 0;
    }

    private Reward reward(int points) {
        try {
            return new Reward(new JSONObject().put("appId", context.getPackageName()).put("bee7Points", points)
                    .put("virtualCurrencyAmount", points).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

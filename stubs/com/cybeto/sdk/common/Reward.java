/*
 * Stand-in for the Bee7 SDK's reward (com.cybeto.sdk.common.Reward): the SDK's points and the game's virtual
 * currency for one reward, read from and written as JSON. Its members are those that the game-wall and
 * reward classes and the SDK's event tracker call.
 */
package com.cybeto.sdk.common;

import org.json.JSONException;
import org.json.JSONObject;

public class Reward {
    private final String appId;
    private final long campaignId;
    private final int bee7Points;
    private int virtualCurrencyAmount;
    private final boolean videoReward;
    private final boolean hidden;

    /** Reads a reward written by {@link #toJson()}; throws IllegalArgumentException on text that is no JSON. */
    public Reward(String json) {
        try {
            JSONObject reward = new JSONObject(json);
            appId = reward.optString("appId", "");
            campaignId = reward.optLong("campaignId");
            bee7Points = reward.optInt("bee7Points");
            virtualCurrencyAmount = reward.optInt("virtualCurrencyAmount");
            videoReward = reward.optBoolean("videoReward");
            hidden = reward.optBoolean("hidden");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a reward: " + json, e);
        }
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("appId", appId).put("campaignId", campaignId).put("bee7Points", bee7Points)
                    .put("virtualCurrencyAmount", virtualCurrencyAmount).put("videoReward", videoReward)
                    .put("hidden", hidden);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAppId() {
        return appId;
    }

    public long getCampaignId() {
        return campaignId;
    }

    public int getBee7Points() {
        return bee7Points;
    }

    public int getVirtualCurrencyAmount() {
        return virtualCurrencyAmount;
    }

    public void setVirtualCurrencyAmount(int virtualCurrencyAmount) {
        this.virtualCurrencyAmount = virtualCurrencyAmount;
    }

    public boolean isVideoReward() {
        return videoReward;
    }

    public boolean isHidden() {
        return hidden;
    }
}

/*
 * Stand-in for the Bee7 SDK's reward com.cybeto.sdk.common.Reward: what an offer gives, read from and
 * written to its JSON form.
 */
package com.cybeto.sdk.common;

import org.json.JSONException;
import org.json.JSONObject;

public class Reward {
    private final String appId;
    private final int bee7Points;
    private final boolean hidden;
    private final long campaignId;
    private final boolean videoReward;
    private int virtualCurrencyAmount;

    /** Missing or unreadable values are empty, zero or false. */
    public Reward(String json) {
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (JSONException e) {
            o = new JSONObject();
        }
        appId = o.optString("appId");
        bee7Points = o.optInt("bee7Points");
        hidden = o.optBoolean("hidden");
        campaignId = o.optLong("campaignId");
        videoReward = o.optBoolean("videoReward");
        virtualCurrencyAmount = o.optInt("virtualCurrencyAmount");
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("appId", appId).put("bee7Points", bee7Points).put("hidden", hidden)
                    .put("campaignId", campaignId).put("videoReward", videoReward)
                    .put("virtualCurrencyAmount", virtualCurrencyAmount);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAppId() {
        return appId;
    }

    public int getBee7Points() {
        return bee7Points;
    }

    public boolean isHidden() {
        return hidden;
    }

    public long getCampaignId() {
        return campaignId;
    }

    public boolean isVideoReward() {
        return videoReward;
    }

    public int getVirtualCurrencyAmount() {
        return virtualCurrencyAmount;
    }

    public void setVirtualCurrencyAmount(int virtualCurrencyAmount) {
        this.virtualCurrencyAmount = virtualCurrencyAmount;
    }
}

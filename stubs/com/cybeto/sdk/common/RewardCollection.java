/*
 * Stand-in for the Bee7 SDK's reward list (com.cybeto.sdk.common.RewardCollection), written as a JSON array of
 * the rewards' JSON.
 */
package com.cybeto.sdk.common;

import org.json.JSONArray;

import java.util.List;

public class RewardCollection {
    private final List<Reward> rewards;

    public RewardCollection(List<Reward> rewards) {
        this.rewards = rewards;
    }

    public void add(Reward reward) {
        rewards.add(reward);
    }

    public JSONArray toJson() {
        JSONArray json = new JSONArray();
        for (Reward reward : rewards) {
            json.put(reward.toJson());
        }
        return json;
    }
}

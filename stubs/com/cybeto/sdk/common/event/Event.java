/*
 * Stand-in for the Bee7 SDK's analytics event com.cybeto.sdk.common.event.Event: the values of one event
 * as a JSON object (also its stored and sent form), with the row id it has once stored.
 */
package com.cybeto.sdk.common.event;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    private final JSONObject json;
    private long id = -1;

    public Event(int wifiMode, boolean rooted, long timestamp, String eventType, String eventId, String userId,
            String apiKey, String appId, String campaignId, String tag5, String tag11, String pointsKey,
            String clientId, String appVersion, String sdkVersion, String osRelease, String model, String adType,
            String tag, long tag2, long nrAppOpens, String tag6, String tag3, long tag4, int tag7, int tag8,
            int tag9, int tag10, String tag12, String campaignPointsKey) throws JSONException {
        json = new JSONObject().put("wifiMode", wifiMode).put("rooted", rooted).put("timestamp", timestamp)
                .put("eventType", eventType).put("eventId", eventId).put("userId", userId).put("apiKey", apiKey)
                .put("appId", appId).put("campaignId", campaignId).put("tag5", tag5).put("tag11", tag11)
                .put("pointsKey", pointsKey).put("clientId", clientId).put("appVersion", appVersion)
                .put("sdkVersion", sdkVersion).put("osRelease", osRelease).put("model", model)
                .put("adType", adType).put("tag", tag).put("tag2", tag2).put("nrAppOpens", nrAppOpens)
                .put("tag6", tag6).put("tag3", tag3).put("tag4", tag4).put("tag7", tag7).put("tag8", tag8)
                .put("tag9", tag9).put("tag10", tag10).put("tag12", tag12)
                .put("campaignPointsKey", campaignPointsKey);
    }

    /** An event read back from the store. */
    public Event(long id, String json) throws JSONException {
        this.id = id;
        this.json = new JSONObject(json);
    }

    public long getId() {
        return id;
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}

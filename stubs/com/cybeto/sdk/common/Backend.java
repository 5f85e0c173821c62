/*
 * Stand-in for the Bee7 SDK's backend client com.cybeto.sdk.common.Backend (the Bee7 service is not
 * rebuilt): it posts a batch of events as JSON to <base URL>/events and fails on any answer but 2xx.
 */
package com.cybeto.sdk.common;

import com.cybeto.sdk.common.event.Event;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class Backend {
    private final String baseUrl;
    private final String userId;

    public Backend(String baseUrl, String userId) {
        this.baseUrl = baseUrl;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void postEvents(List<Event> events, String apiKey, String mode, boolean compress, String storeId) throws Exception {
        JSONArray list = new JSONArray();
        for (Event event : events) {
            list.put(event.toJson());
        }
        byte[] body = new JSONObject().put("apiKey", apiKey).put("mode", mode).put("storeId", storeId)
                .put("events", list).toString().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/events").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("Backend answered " + status);
            }
        } finally {
            connection.disconnect();
        }
    }
}

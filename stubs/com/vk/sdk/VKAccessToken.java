/*
 * Stand-in for the VK SDK's access token (com.vk.sdk.VKAccessToken). It holds the login screen's answer: the
 * extras access_token, user_id, expires_in (seconds, 0 = no expiry), first_name, last_name, photo_200 and
 * app_friends (a JSON array of the friends who use the app, each with uid, first_name, last_name, photo_200),
 * which the stand-in's API requests answer from. Saved as JSON in the SharedPreferences file "vk_sdk".
 */
package com.vk.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKAccessToken {
    private static final String PREFS = "vk_sdk";

    public final String accessToken;
    private final JSONObject json;

    private VKAccessToken(JSONObject json) {
        this.json = json;
        this.accessToken = json.optString("access_token");
    }

    static VKAccessToken fromLoginAnswer(Intent answer) {
        String accessToken = answer.getStringExtra("access_token");
        if (accessToken == null) {
            return null;
        }
        try {
            JSONObject user = new JSONObject().put("uid", Integer.parseInt(answer.getStringExtra("user_id")))
                    .put("first_name", answer.getStringExtra("first_name"))
                    .put("last_name", answer.getStringExtra("last_name"))
                    .put("photo_200", answer.getStringExtra("photo_200"));
            String friends = answer.getStringExtra("app_friends");
            return new VKAccessToken(new JSONObject().put("access_token", accessToken).put("user", user)
                    .put("app_friends", new JSONArray(friends == null ? "[]" : friends))
                    .put("expires_in", answer.hasExtra("expires_in") ? Long.parseLong(answer.getStringExtra("expires_in")) : 0)
                    .put("created", System.currentTimeMillis()));
        } catch (JSONException | NumberFormatException e) {
            return null;
        }
    }

    /** Loads the token saved under {@code key}; null when there is none. */
    public static VKAccessToken a(Context context, String key) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
        try {
            return saved == null ? null : new VKAccessToken(new JSONObject(saved));
        } catch (JSONException e) {
            return null;
        }
    }

    /** True once the token has expired. */
    public boolean a() {
        long expiresIn = json.optLong("expires_in");
        return expiresIn > 0 && System.currentTimeMillis() > json.optLong("created") + expiresIn * 1000;
    }

    public void saveTokenToSharedPreferences(Context context, String key) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, json.toString()).commit();
    }

    public static void removeTokenAtKey(Context context, String key) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    public JSONObject getUser() {
        return json.optJSONObject("user");
    }

    public JSONArray getAppFriends() {
        return json.optJSONArray("app_friends");
    }

    @Override
    public String toString() {
        return "VKAccessToken(" + getUser() + ")";
    }
}

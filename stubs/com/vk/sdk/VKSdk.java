/*
 * Stand-in for the VK SDK's entry point (com.vk.sdk.VKSdk; its one-letter names are the app's calls). The sign-in
 * service is not rebuilt: login opens the VK login screen for a result (request code LOGIN_REQUEST_CODE), and
 * that screen's answer, as the app's activity-result handler passes it on, signs the player in: the answer's
 * extras carry the access token and the account (see VKAccessToken). The token is kept until logout.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vk.sdk.api.VKError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VKSdk {
    public static final int LOGIN_REQUEST_CODE = 0x564b;
    public static final String LOGIN_ACTION = "com.vk.sdk.LOGIN";
    private static final String SDK_TOKEN_KEY = "VK_SDK_ACCESS_TOKEN";

    static final List<VKAccessTokenTracker> trackers = new CopyOnWriteArrayList<VKAccessTokenTracker>();
    private static Context context;
    private static VKAccessToken current;
    private static int appId;

    /** Initializes the SDK for the app {@code appId}, with the token that it kept from an earlier run. */
    public static void a(Context context, int appId, String apiVersion) {
        VKSdk.context = context.getApplicationContext();
        VKSdk.appId = appId;
        current = VKAccessToken.a(context, SDK_TOKEN_KEY);
    }

    public static void login(Activity activity, String... scope) {
        activity.startActivityForResult(new Intent(LOGIN_ACTION).putExtra("client_id", appId)
                .putExtra("scope", TextUtils.join(",", scope)), LOGIN_REQUEST_CODE);
    }

    /** Handles the login screen's answer; false for any other activity result. */
    public static boolean a(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        VKAccessToken token = resultCode == Activity.RESULT_OK && data != null ? VKAccessToken.fromLoginAnswer(data) : null;
        if (token == null) {
            callback.onError(new VKError(VKError.CANCELED, "Login canceled", "No access token in the answer"));
            return true;
        }
        VKAccessToken old = current;
        current = token;
        token.saveTokenToSharedPreferences(context, SDK_TOKEN_KEY);
        if (old == null || !old.accessToken.equals(token.accessToken)) {
            for (VKAccessTokenTracker tracker : trackers) {
                tracker.onVKAccessTokenChanged(old, token);
            }
        }
        callback.onResult(token);
        return true;
    }

    public static void logout() {
        current = null;
        if (context != null) {
            VKAccessToken.removeTokenAtKey(context, SDK_TOKEN_KEY);
        }
    }

    /** The signed-in player's token; null when signed out. */
    public static VKAccessToken getAccessToken() {
        return current;
    }
}

/*
 * Stand-in for the VK SDK's com.vk.sdk.api.VKRequest. There are no VK servers here: a request is answered on the
 * main thread from the signed-in player's token (VKAccessToken), or with error 5 when no one is signed in.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each request locally on the main looper instead of calling the VK API: users.get and
 * friends.getAppUsers come from the saved token's data, and any other method answers 1 once
 * group_id is set.
 */
public class VKRequest {
    public interface VKRequestListener {
        void onComplete(VKResponse response);

        void onError(VKError error);
    }

    private final String method;
    private final VKParameters parameters;

    VKRequest(String method, VKParameters parameters) {
        this.method = method;
        this.parameters = parameters;
    }

    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VKAccessToken token = VKSdk.getAccessToken();
                if (token == null) {
                    listener.onError(new VKError(VKError.AUTHORIZATION_FAILED, "User authorization failed",
                            "no access_token passed"));
                    return;
                }
                try {
                    Object answer;
                    if (method.equals("users.get")) {
                        answer = new JSONArray().put(token.getUser());
                    } else if (method.equals("friends.getAppUsers")) {
                        answer = token.getAppFriends();
                    } else if (parameters.get("group_id") == null || parameters.get("group_id").toString().isEmpty()) {
                        listener.onError(new VKError(VKError.PARAM_MISSING, "One of the parameters specified was missing",
                                "group_id"));
                        return;
                    } else {
                        answer = 1;
                    }
                    listener.onComplete(new VKResponse(new JSONObject().put("response", answer), model(answer)));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    private static Object model(Object answer) throws JSONException {
        if (!(answer instanceof JSONArray)) {
            return null;
        }
        VKList<VKApiUserFull> users = new VKList<VKApiUserFull>();
        for (int i = 0; i < ((JSONArray) answer).length(); i++) {
            users.add(new VKApiUserFull(((JSONArray) answer).getJSONObject(i)));
        }
        return users;
    }
}

/* Stand-in for the VK SDK's com.vk.sdk.api.model.VKApiUserFull: a user; a first name, b_4 last name, g photo_200. */
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiUserFull {
    public final String a;
    public final String b_4;
    public final String g;

    public VKApiUserFull(JSONObject user) {
        a = user.optString("first_name");
        b_4 = user.optString("last_name");
        g = user.optString("photo_200");
    }
}

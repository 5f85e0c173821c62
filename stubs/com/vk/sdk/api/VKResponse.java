/* Stand-in for the VK SDK's com.vk.sdk.api.VKResponse: b the answer's JSON, c its text, d its parsed model. */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public final JSONObject b;
    public final String c;
    public final Object d;

    VKResponse(JSONObject json, Object model) {
        b = json;
        c = json.toString();
        d = model;
    }
}

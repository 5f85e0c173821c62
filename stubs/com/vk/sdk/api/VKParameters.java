/* Stand-in for the VK SDK's com.vk.sdk.api.VKParameters: the parameters of an API request. */
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {
    public static VKParameters a(String key, Object value) {
        VKParameters parameters = new VKParameters();
        parameters.put(key, value);
        return parameters;
    }
}

/* Stand-in for the VK SDK's com.vk.sdk.VKCallback: the result of a login. */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<T> {
    void onResult(T result);

    void onError(VKError error);
}

/* Stand-in for the VK SDK's com.vk.sdk.VKAccessTokenTracker: told when the signed-in player's token changes. */
package com.vk.sdk;

public abstract class VKAccessTokenTracker {
    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        if (!VKSdk.trackers.contains(this)) {
            VKSdk.trackers.add(this);
        }
    }

    public void stopTracking() {
        VKSdk.trackers.remove(this);
    }
}

/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the timer task that ends a JS SDK
 * fetch that took too long.
 */
package com.calrefen.android.sdk;

import java.util.TimerTask;

class AssetTimeoutTask extends TimerTask {
    private final YuMeJSSDKHandlerInterfaceImpl owner;

    AssetTimeoutTask(YuMeJSSDKHandlerInterfaceImpl owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.handleAssetTimeout();
    }
}

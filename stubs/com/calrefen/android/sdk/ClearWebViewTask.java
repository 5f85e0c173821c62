/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the UI-thread task that destroys the
 * JS SDK's web view after a force stop.
 */
package com.calrefen.android.sdk;

class ClearWebViewTask implements Runnable {
    private final YuMeJSSDKHandlerInterfaceImpl owner;

    ClearWebViewTask(YuMeJSSDKHandlerInterfaceImpl owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.webViewHandler != null) {
            owner.webViewHandler.destroy();
            owner.webViewHandler = null;
        }
    }
}

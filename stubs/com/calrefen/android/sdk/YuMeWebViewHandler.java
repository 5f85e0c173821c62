/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the web view the JS SDK page runs in.
 * It loads the page with the bridge registered as the page's "YuMeNL" object, and runs JS calls on the
 * handler it is given.
 */
package com.calrefen.android.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

class YuMeWebViewHandler extends WebView {
    private Handler handler;
    private boolean destroyed;

    @SuppressLint("SetJavaScriptEnabled")
    YuMeWebViewHandler(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
    }

    void setHandler(Handler handler) {
        this.handler = handler;
    }

    @SuppressLint("JavascriptInterface")
    void loadMainPage(String url, YuMeJSSDKBridgeHandler bridge) {
        addJavascriptInterface(bridge, "YuMeNL");
        loadUrl(url);
    }

    /** Runs a JS call in the page; false once the view is destroyed. */
    boolean runJs(final String js) {
        if (destroyed) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    evaluateJavascript(js, null);
                }
            }
        });
        return true;
    }

    @Override
    public void destroy() {
        destroyed = true;
        super.destroy();
    }
}

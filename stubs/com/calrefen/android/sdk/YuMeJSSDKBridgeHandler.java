/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the bridge between native code and the
 * JS SDK page. Native calls become calls of the page's function of the same name, with the arguments as
 * JS strings; the page calls back through YuMeNL.call(name, argsJson), which runs the handler's
 * YuMeJSToNL_<name> on the main thread.
 */
package com.calrefen.android.sdk;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Arrays;

class YuMeJSSDKBridgeHandler {
    private final YuMeWebViewHandler webView;
    private final YuMeJSSDKHandlerInterfaceImpl jsSdkHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    YuMeJSSDKBridgeHandler(YuMeWebViewHandler webView, YuMeJSSDKHandlerInterfaceImpl jsSdkHandler, SdkHost sdk) {
        this.webView = webView;
        this.jsSdkHandler = jsSdkHandler;
    }

    @JavascriptInterface
    public void call(String name, String argsJson) {
        try {
            JSONArray list = new JSONArray(argsJson == null ? "[]" : argsJson);
            final Object[] args = new Object[list.length()];
            Class<?>[] types = new Class<?>[list.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = list.isNull(i) ? null : list.getString(i);
                types[i] = String.class;
            }
            final Method method = YuMeJSSDKHandlerInterfaceImpl.class.getMethod("YuMeJSToNL_" + name, types);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        method.invoke(jsSdkHandler, args);
                    } catch (Exception e) {
                        SdkLogger.getInstance().error("JS call " + method.getName() + " failed: " + e.getCause());
                    }
                }
            });
        } catch (JSONException | NoSuchMethodException e) {
            SdkLogger.getInstance().error("Unknown JS call " + name + " " + argsJson);
        }
    }

    private void js(String function, String... args) throws YuMeJSSDKBridgeHandlerException {
        StringBuilder call = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? "," : "").append(args[i] == null ? "null" : JSONObject.quote(args[i]));
        }
        if (!webView.runJs(call.append(')').toString())) {
            throw new YuMeJSSDKBridgeHandlerException("JS SDK page is gone: " + function + Arrays.toString(args));
        }
    }

    void YuMeJSSDK_Init(String params) throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_Init", params);
    }

    void YuMeJSSDK_ModifyAdParams(String params) throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_ModifyAdParams", params);
    }

    void YuMeJSSDK_DeInit() throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_DeInit");
    }

    void YuMeJSSDK_ShowAd(String context, String auth) throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_ShowAd", context, auth);
    }

    void YuMeJSSDK_InitAd(String context, String auth, String storage) throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_InitAd", context, auth, storage);
    }

    void YuMeJSSDK_StopAd() throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_StopAd");
    }

    void YuMeJSSDK_SetControlBarToggle(String toggle) throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_SetControlBarToggle", toggle);
    }

    void YuMeJSSDK_HandleEvent(String event) throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_HandleEvent", event);
    }

    void YuMeJSSDK_NotifyOperationStatus(String operation, String status, String message) throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_NotifyOperationStatus", operation, status, message);
    }

    void YuMeJSSDK_IsAdAvailable() throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_IsAdAvailable");
    }

    void YuMeJSSDK_SetAutoPrefetchEnabled(String enabled) throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_SetAutoPrefetchEnabled", enabled);
    }

    void YuMeJSSDK_SetCacheEnabled(String enabled) throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_SetCacheEnabled", enabled);
    }

    void YuMeJSSDK_ClearCache() throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_ClearCache");
    }

    void YuMeJSSDK_PauseDownload() throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_PauseDownload");
    }

    void YuMeJSSDK_ResumeDownload() throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_ResumeDownload");
    }

    void YuMeJSSDK_AbortDownload() throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_AbortDownload");
    }

    void YuMeJSSDK_GetAssetsComplete(String response) throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_GetAssetsComplete", response);
    }

    void YuMeJSSDK_GetAssetsSizeComplete(String response) throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_GetAssetsSizeComplete", response);
    }

    void YuMeJSSDK_GetAssetFailed(String request, String response) throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_GetAssetFailed", request, response);
    }

    void YuMeJSSDK_GetAssetSizeFailed(String request, String response) throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_GetAssetSizeFailed", request, response);
    }

    void YuMeJSSDK_CheckSpaceAvailabilityComplete(String response) throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_CheckSpaceAvailabilityComplete", response);
    }

    void YuMeJSSDK_SetUpdatedReqInfoWithCntxtData(String context, String auth, String savedContext) throws YuMeJSSDKBridgeHandlerException {
        js("YuMeJSSDK_SetUpdatedReqInfoWithCntxtData", context, auth, savedContext);
    }
}

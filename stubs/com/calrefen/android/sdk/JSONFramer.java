/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the ad request the JS SDK sends to the
 * ad server, built from the host's ad parameters.
 */
package com.calrefen.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

class JSONFramer {
    private final SdkHost sdk;

    JSONFramer(SdkHost sdk) {
        this.sdk = sdk;
    }

    JSONObject buildRequestJson(YuMeAdBlockType adBlockType, boolean isPrefetch) {
        YuMeAdParams params = sdk.getAdParams();
        try {
            return new JSONObject().put("ad_server_url", params.adServerUrl).put("domain", params.domainId)
                    .put("ad_slot", adBlockType.toString().toLowerCase()).put("prefetch", isPrefetch)
                    .put("additional_params", params.qsParams == null ? "" : params.qsParams)
                    .put("user_agent", sdk.getBsp().YuMeBSP_GetYuMeUserAgent());
        } catch (JSONException e) {
            return null;
        }
    }
}

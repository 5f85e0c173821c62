/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): what the SDK core asks of its JS SDK handler.
 */
package com.calrefen.android.sdk;

public interface YuMeJSSDKHandlerInterface {
    boolean YuMeJSSDKHandler_InitSDK(YuMeAdParams adParams) throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_ModifyAdParams(YuMeAdParams adParams) throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_DeInitSDK() throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_ShowAd(String adSlot, YuMeAdParams adParams) throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_StopAd() throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_SetControlBarToggle(boolean bToggle) throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_HandleEvent(YuMeEventType eEventType) throws YuMeJSSDKHandlerException;

    void YuMeJSSDKHandler_HandleJSSdkAssetDownloadResponse(String url, boolean bOperation);

    boolean YuMeJSSDKHandler_GetJSSDKResources(JsSdkResources resources) throws YuMeJSSDKHandlerException;

    void YuMeJSSDKHandler_NotifyOperationStatus(String operation, String status, String msg) throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_IsAdAvailable() throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_InitAd(String adSlot, YuMeAdParams adParams) throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_SetAutoPrefetchEnabled(boolean bAutoPrefetch) throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_SetCacheEnabled(boolean bAutoCache) throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_ClearCache() throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_PauseDownload() throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_ResumeDownload() throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_AbortDownload() throws YuMeJSSDKHandlerException;

    YuMeDownloadStatus YuMeJSSDKHandler_GetDownloadStatus() throws YuMeJSSDKHandlerException;

    float YuMeJSSDKHandler_GetDownloadPercentage() throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_GetAssetsComplete(String responseJSON) throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_GetAssetsSizeComplete(String responseJSON) throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_GetAssetFailed(String requestJSON, String responseJSON) throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_GetAssetSizeFailed(String requestJSON, String responseJSON) throws YuMeJSSDKHandlerException;

    boolean YuMeJSSDKHandler_CheckSpaceAvailabilityComplete(String responseJSON) throws YuMeJSSDKHandlerException;
}

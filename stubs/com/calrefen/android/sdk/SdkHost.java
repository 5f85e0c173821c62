/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the SDK core. The ad service is not
 * rebuilt: the core owns the JS SDK handler, its platform layer (storage, device, advertising id) and
 * the JS SDK file downloader; it inits the JS SDK once its page has loaded and logs what the JS SDK
 * reports (an app sees it by overriding these callbacks).
 */
package com.calrefen.android.sdk;

import android.app.Activity;
import android.content.Context;

public class SdkHost {
    private final SdkLogger logger = SdkLogger.getInstance();
    private final Activity activity;
    private final AssetDownloader assetDownloader;
    private YuMeAdParams adParams;
    final YuMeBSP bsp;
    final String jsSdkBaseUrl;
    final YuMeJSSDKHandlerInterfaceImpl jsSdkHandler;

    public SdkHost(Activity activity, String jsSdkBaseUrl, YuMeAdParams adParams) {
        this.activity = activity;
        this.jsSdkBaseUrl = jsSdkBaseUrl;
        this.adParams = adParams;
        bsp = new YuMeBSP(this, activity.getApplicationContext());
        assetDownloader = new AssetDownloader(this);
        jsSdkHandler = new YuMeJSSDKHandlerInterfaceImpl(this);
    }

    YuMeBSP getBsp() {
        return bsp;
    }

    AssetDownloader getAssetDownloader() {
        return assetDownloader;
    }

    Context getAppContext() {
        return activity.getApplicationContext();
    }

    Context getActivityContext() {
        return activity;
    }

    YuMeAdParams getAdParams() {
        return adParams;
    }

    void setAdParams(YuMeAdParams adParams) {
        this.adParams = adParams;
    }

    /** The JS SDK asks for an ad to be fetched ahead of showing it. */
    void initiatePrefetch() throws YuMeException {
        if (adParams.eSdkUsageMode != YuMeSdkUsageMode.PREFETCH_MODE) {
            throw new YuMeException("Prefetch needs the prefetch mode");
        }
        try {
            jsSdkHandler.YuMeJSSDKHandler_InitAd(adParams.eAdBlockType.toString(), adParams);
        } catch (YuMeJSSDKHandlerException e) {
            throw new YuMeException(e.getMessage());
        }
    }

    void onJsSdkPageLoadStarting() {
        logger.debug("JS SDK page load starting");
    }

    /** The page is up: the JS SDK is initialised with the ad parameters. */
    void onJsSdkPageLoaded() {
        try {
            jsSdkHandler.YuMeJSSDKHandler_InitSDK(adParams);
        } catch (YuMeJSSDKHandlerException e) {
            onInitCompleted(false, e.getMessage());
        }
    }

    void onAdEvent(YuMeAdBlockType adBlockType, YuMeAdEvent adEvent, YuMeAdStatus adStatus) {
        logger.info("Ad event: " + adBlockType + ", " + adEvent + ", " + adStatus);
    }

    void onInitCompleted(boolean result, String message) {
        logger.info("Init completed: " + result + ", " + message);
    }

    void onDeInitCompleted(boolean result, String message) {
        logger.info("DeInit completed: " + result + ", " + message);
    }

    void onModifyParamsCompleted(boolean result, String message) {
        logger.info("ModifyParams completed: " + result + ", " + message);
    }

    void onSetControlBarToggleCompleted(boolean result, String message) {
        logger.info("SetControlBarToggle completed: " + result + ", " + message);
    }

    void onShowAdCompleted(boolean result, String message) {
        logger.info("ShowAd completed: " + result + ", " + message);
    }

    void onStopAdCompleted(boolean result, String message) {
        logger.info("StopAd completed: " + result + ", " + message);
    }

    void onHandleEventCompleted(boolean result, String message) {
        logger.info("HandleEvent completed: " + result + ", " + message);
    }

    void onIsAdAvailableCompleted(boolean result, String message) {
        logger.info("IsAdAvailable completed: " + result + ", " + message);
    }

    void onInitAdCompleted(boolean result, String message) {
        logger.info("InitAd completed: " + result + ", " + message);
    }

    void onSetCacheEnabledCompleted(boolean result, String message) {
        logger.info("SetCacheEnabled completed: " + result + ", " + message);
    }

    void onSetAutoPrefetchCompleted(boolean result, String message) {
        logger.info("SetAutoPrefetch completed: " + result + ", " + message);
    }

    void onClearCacheCompleted(boolean result, String message) {
        logger.info("ClearCache completed: " + result + ", " + message);
    }

    void onPauseDownloadsCompleted(boolean result, String message) {
        logger.info("PauseDownloads completed: " + result + ", " + message);
    }

    void onResumeDownloadsCompleted(boolean result, String message) {
        logger.info("ResumeDownloads completed: " + result + ", " + message);
    }

    void onAbortDownloadsCompleted(boolean result, String message) {
        logger.info("AbortDownloads completed: " + result + ", " + message);
    }
}

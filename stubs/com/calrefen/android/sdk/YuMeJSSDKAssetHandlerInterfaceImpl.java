/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the prefetch asset handler. Ad asset
 * caching is not rebuilt: asset and size requests are answered as failed, the cache is the SDK's
 * persistent folder, download control only moves the download status, and a space check answers
 * with the free bytes of that folder.
 */
package com.calrefen.android.sdk;

import java.io.File;

class YuMeJSSDKAssetHandlerInterfaceImpl {
    private static final String NOT_CACHED = "{\"error\":\"asset caching is not available\"}";

    private final SdkHost sdk;
    private final YuMeJSSDKHandlerInterfaceImpl jsSdkHandler;
    YuMeDownloadStatus downloadStatus = YuMeDownloadStatus.NONE;
    boolean allDownloadsCompleted;

    YuMeJSSDKAssetHandlerInterfaceImpl(SdkHost sdk, YuMeJSSDKHandlerInterfaceImpl jsSdkHandler) {
        this.sdk = sdk;
        this.jsSdkHandler = jsSdkHandler;
    }

    float getDownloadedPercentage() {
        return allDownloadsCompleted ? 100f : 0f;
    }

    void clearCache() {
        try {
            File[] files = new File(sdk.getBsp().YuMeBSP_GetPersistentStoragePath()).listFiles();
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
        } catch (YuMeBSPException e) {
            SdkLogger.getInstance().error("Clear cache failed: " + e.getMessage());
        }
    }

    void pauseDownloads() {
        if (downloadStatus == YuMeDownloadStatus.DOWNLOADS_IN_PROGRESS) {
            downloadStatus = YuMeDownloadStatus.DOWNLOADS_PAUSED;
        }
    }

    void resumeDownloads() {
        if (downloadStatus == YuMeDownloadStatus.DOWNLOADS_PAUSED) {
            downloadStatus = YuMeDownloadStatus.DOWNLOADS_IN_PROGRESS;
        }
    }

    void abortDownloads() {
        downloadStatus = YuMeDownloadStatus.DOWNLOADS_NOT_IN_PROGRESS;
    }

    void getAssets(String assetsJson) {
        try {
            jsSdkHandler.YuMeJSSDKHandler_GetAssetFailed(assetsJson, NOT_CACHED);
        } catch (YuMeJSSDKHandlerException e) {
            SdkLogger.getInstance().error(e.getMessage());
        }
    }

    void getAssetsSize(String assetsJson) {
        try {
            jsSdkHandler.YuMeJSSDKHandler_GetAssetSizeFailed(assetsJson, NOT_CACHED);
        } catch (YuMeJSSDKHandlerException e) {
            SdkLogger.getInstance().error(e.getMessage());
        }
    }

    void checkSpaceAvailability(String assetsJson) throws YuMeJSSDKAssetHandlerException, YuMeJSSDKHandlerException {
        try {
            long free = new File(sdk.getBsp().YuMeBSP_GetPersistentStoragePath()).getUsableSpace();
            jsSdkHandler.YuMeJSSDKHandler_CheckSpaceAvailabilityComplete("{\"available_bytes\":" + free + "}");
        } catch (YuMeBSPException e) {
            throw new YuMeJSSDKAssetHandlerException(e.getMessage());
        }
    }
}

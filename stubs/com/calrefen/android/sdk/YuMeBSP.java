/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the platform layer: storage folders
 * under the app's files and cache, device facts, and the advertising id update that precedes each ad
 * request (no advertising id service here, so the request goes on without one).
 */
package com.calrefen.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;

import java.io.File;

class YuMeBSP {
    private final SdkHost sdk;
    private final Context context;

    YuMeBSP(SdkHost sdk, Context context) {
        this.sdk = sdk;
        this.context = context;
    }

    void YuMeBSP_UpdateAdvertisingIdInfo(int reserved, final RequestCaller requestCaller) throws YuMeBSPException {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sdk.jsSdkHandler.YuMeJSSDK_FrameRequestCallback(requestCaller, null, sdk.getAdParams());
            }
        });
    }

    void YuMeBSP_ClearJSSdkFiles() throws YuMeBSPException {
        File dir = folder(YuMeBSP_GetPersistentJSSdkStoragePath());
        for (File file : dir.listFiles()) {
            if (!file.delete()) {
                throw new YuMeBSPException("Cannot delete " + file);
            }
        }
    }

    String YuMeBSP_GetTempStoragePath() throws YuMeBSPException {
        return folder(new File(context.getCacheDir(), "yume").getPath()).getPath();
    }

    String YuMeBSP_GetPersistentStoragePath() throws YuMeBSPException {
        return folder(new File(context.getFilesDir(), "yume").getPath()).getPath();
    }

    String YuMeBSP_GetPersistentJSSdkStoragePath() {
        return new File(context.getFilesDir(), "yume_jssdk").getPath();
    }

    boolean YuMeBSP_IsTTCSupported() throws YuMeBSPException {
        Intent insert = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        return insert.resolveActivity(context.getPackageManager()) != null;
    }

    YuMeDeviceType YuMeBSP_GetDeviceType() {
        Configuration config = context.getResources().getConfiguration();
        if ((config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return YuMeDeviceType.TELEVISION;
        }
        return config.smallestScreenWidthDp >= 600 ? YuMeDeviceType.TABLET : YuMeDeviceType.PHONE;
    }

    YuMeConnectionType YuMeBSP_GetConnectionType() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return YuMeConnectionType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return YuMeConnectionType.WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return YuMeConnectionType.ETHERNET;
            default:
                return YuMeConnectionType.MOBILE;
        }
    }

    String YuMeBSP_GetYuMeUserAgent() {
        return System.getProperty("http.agent", "");
    }

    boolean YuMeBSP_IsCallOperationSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private static File folder(String path) throws YuMeBSPException {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new YuMeBSPException("Cannot create " + dir);
        }
        return dir;
    }
}

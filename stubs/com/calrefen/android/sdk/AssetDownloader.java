/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the JS SDK file downloader. Each file
 * is fetched over HTTP on a background thread into the JS SDK folder, under its last path segment, and
 * the result goes to the JS SDK handler on the main thread; after abortDownloads() pending results are
 * dropped.
 */
package com.calrefen.android.sdk;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class AssetDownloader {
    private final SdkHost sdk;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int generation;

    AssetDownloader(SdkHost sdk) {
        this.sdk = sdk;
    }

    void downloadAsset(final String url) throws YuMeBSPException {
        final String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            throw new YuMeBSPException("No file name in " + url);
        }
        final File target = new File(sdk.getBsp().YuMeBSP_GetPersistentJSSdkStoragePath(), name);
        final int started = generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ok = fetch(url, target);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (started == generation) {
                            sdk.jsSdkHandler.YuMeJSSDKHandler_HandleJSSdkAssetDownloadResponse(url, ok);
                        }
                    }
                });
            }
        });
    }

    void abortDownloads() {
        generation++;
    }

    private static boolean fetch(String url, File target) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                target.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(target);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }
}

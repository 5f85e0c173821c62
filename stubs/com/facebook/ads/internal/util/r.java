/*
 * Stand-in for Facebook Audience Network's internal report request (com.facebook.ads.internal.util.r):
 * an HTTP GET of the report URL, with the extra data as query parameters, on a background thread.
 */
package com.facebook.ads.internal.util;

import android.net.Uri;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class r {
    private final Map<String, String> extraData;

    public r(Map<String, String> extraData) {
        this.extraData = extraData;
    }

    public void execute(final String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : extraData.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        final String target = builder.build().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w("FBReport", "Report failed: " + target, e);
                }
            }
        }).start();
    }
}

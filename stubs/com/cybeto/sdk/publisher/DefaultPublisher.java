/*
 * Stand-in for the Bee7 SDK's publisher core com.cybeto.sdk.publisher.DefaultPublisher (the Bee7 game wall
 * service is not rebuilt). It keeps the backend URL its configuration came from; a forced refresh reloads
 * that URL from the SDK's backend setting and reports whether it changed, on the main thread.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Utils;

public class DefaultPublisher {
    static final String DEV_URL = "https://dev-backend.example";
    static final String PROD_URL = "https://prod-backend.example";

    private final Context context;
    private String backendUrl;

    public DefaultPublisher(Context context) {
        this.context = context;
        this.backendUrl = Utils.getBackendUrl(context, DEV_URL, PROD_URL, 0);
    }

    public void forceRefresheConfiguration(final TaskFeedback<Boolean> feedback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                feedback.onStart();
                String url = Utils.getBackendUrl(context, DEV_URL, PROD_URL, 0);
                Boolean changed = !url.equals(backendUrl);
                backendUrl = url;
                feedback.onResults(changed);
                feedback.onFinish(changed);
            }
        });
    }
}

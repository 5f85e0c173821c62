package com.ixtenix.talkingfriends.ad.postitial;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.welrenex.PicDial.beans.web.request.PostitialConfigurationRequest;
import com.welrenex.android.context.AndroidWelreNexContext;
import com.welrenex.configuration.AdLaunchType;
import com.welrenex.postitial.client.AdClientImpl;
import com.welrenex.postitial.loader.LoadAndCacheAdLoader;
import com.welrenex.service.dao.ConnectionFactoryLoader;

/**
 * The app's bridge to the welrenex postitial: init (once per application, however often it is called) makes the
 * client, setup fetches the configuration from the postitial service and loads an ad, which the callback hears of,
 * and a resume shows it when the configuration's launch type fits: the first resume is the app's start
 * (INTERSTITIAL), a resume after a pause the return from the home screen (AFTER_EXIT_HOME).
 */
public final class O7Postitial {

    /** When set, the game's quit goes to the home screen instead of ending the app. */
    public static boolean beAndroidCompliant;

    /** The device platform id the postitial service knows Android by. */
    private static final int DEVICE_PLATFORM_ANDROID = 1;

    private static Application application;
    private static AdClientImpl client;
    private static volatile PostitialCallback callback;
    private static boolean paused;

    private O7Postitial() {
    }

    public static synchronized void init(final Application app) {
        if (application == app) {
            return;
        }
        application = app;
        paused = false;
        String version = "";
        try {
            version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always there
        }
        AndroidWelreNexContext context = new AndroidWelreNexContext(app);
        client = new AdClientImpl(context, new ConnectionFactoryLoader(""),
                new PostitialConfigurationRequest(app.getPackageName(), DEVICE_PLATFORM_ANDROID, version, context.getAndroidID()),
                version);
    }

    public static void setupCallback(final PostitialCallback postitialCallback) {
        callback = postitialCallback;
    }

    public static synchronized void setup(final Activity activity) {
        init(activity.getApplication());
        client.start(new LoadAndCacheAdLoader.AdCachedListener() {
            @Override
            public void adCached() {
                PostitialCallback myCallback = callback;
                if (myCallback != null) {
                    myCallback.postitialRetrieved();
                }
            }
        });
    }

    public static synchronized void onResume(final Activity activity) {
        AdLaunchType launchType = paused ? AdLaunchType.AFTER_EXIT_HOME : AdLaunchType.INTERSTITIAL;
        paused = false;
        PostitialCallback myCallback = callback;
        if (client != null && myCallback != null && myCallback.canShowPostitial() && client.show(activity, launchType)) {
            myCallback.postitialShown();
        }
    }

    public static synchronized void onPause(final Activity activity) {
        paused = true;
    }
}

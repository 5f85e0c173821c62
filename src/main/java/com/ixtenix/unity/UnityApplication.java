/*
 * Sets up process-wide services at startup and keeps static handles that other classes read: the
 * application context, the exception handler and the ANR watchdog. onCreate stores the context
 * first. It then builds the exception handler, reads the Adjust token and environment from
 * manifest meta-data, starts Adjust and registers callbacks that forward activity resume and pause
 * to it. The static watchdog helpers use appContext, so they need onCreate to have run. They act
 * only in the process whose name equals the package name.
 */
package com.ixtenix.unity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingfriends.ad.postitial.O7Postitial;
import com.ixtenix.unity.exceptions.ANRWatchDog;
import com.ixtenix.unity.exceptions.TopExceptionHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class UnityApplication extends Application {
    private static final String TAG = UnityApplication.class.getName();

    /** An activity reference. */
    public static UnityHelper nativeActivity;

    /** The main application context. */
    private static Context appContext;

    /** Reference to the {@link TopExceptionHandler}. */
    protected static TopExceptionHandler mTopExceptionHandler;

    /** The ANR Watchdog. */
    protected static ANRWatchDog anrWatchDog;

    /**
     * Only resume and pause are forwarded to Adjust, so it learns when the app enters and leaves
     * the foreground. Every other callback does nothing.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public final void onActivityResumed(final Activity activity) {
            Adjust.onResume();
        }

        @Override
        public final void onActivityPaused(final Activity activity) {
            Adjust.onPause();
        }

        @Override
        public final void onActivityStopped(final Activity activity) {
            // Unused.
        }

        @Override
        public final void onActivitySaveInstanceState(final Activity activity, final Bundle bundle) {
            // Unused.
        }

        @Override
        public final void onActivityDestroyed(final Activity activity) {
            // Unused.
        }

        @Override
        public final void onActivityCreated(final Activity activity, final Bundle bundle) {
            // Unused.
        }

        @Override
        public final void onActivityStarted(final Activity activity) {
            // Unused.
        }
    }

    @Override
    public void startActivity(final Intent intent) {
        if (intent != null) {
            // The flag is OR-ed into the existing flags rather than replacing them, because an
            // activity started from an application context has no task of its own. A null intent
            // is passed on unchanged.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        super.startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else, so getAppContext and the watchdog helpers can use it once
        // onCreate has started.
        appContext = this.getApplicationContext();

        mTopExceptionHandler = new TopExceptionHandler(this);

        FunNetworks.flurryEnabled(false);

        O7Postitial.init(this);

        String adjustAppToken = "";
        String adjustEnvironment = "";
        try {
            // If this lookup throws, for example when metaData is null and the getString call
            // fails, both values keep their empty defaults and Adjust is still configured.
            final ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = info.metaData;
            // Bundle.getString returns null for a missing key; a null environment then selects
            // sandbox below, since equals is called on the constant.
            adjustAppToken = bundle.getString("AdjustAppToken");
            adjustEnvironment = bundle.getString("AdjustEnvironment");
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Only the exact lowercase "production" selects production; "Production" or any other
        // value falls back to sandbox.
        adjustEnvironment = "production".equals(adjustEnvironment)? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;

        // Initialize adjust.
        final AdjustConfig config = new AdjustConfig(this, adjustAppToken, adjustEnvironment);
        config.setLogLevel(LogLevel.VERBOSE);

        Adjust.onCreate(config);

        // Registered after Adjust.onCreate, so every forwarded resume or pause reaches an already
        // configured Adjust.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);

        // Runs right after the base context is attached and before onCreate, so classes in
        // secondary dex files can load during the rest of startup.
        MultiDex.install(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void cleanupStaticReferencesOnMainActivityDestroy() {
        // Clears the static activity reference so this class no longer holds the destroyed
        // activity.
        nativeActivity = null;
    }

    public static void stopAnrWatchdog() {
        if (isMainProcess()) {
            if (anrWatchDog != null) {
                anrWatchDog.interrupt();
            }
        }
    }

    public static void restartAnrWatchdog() {
        // Any running watchdog is interrupted first; the field still points at it until it is
        // replaced below.
        stopAnrWatchdog();

        if (isMainProcess()) {
            final ANRWatchDog watchDog = new ANRWatchDog();
            anrWatchDog = watchDog;
            // Start is posted to the main looper, and the identity check skips a watchdog that a
            // later restart has already replaced. Example: two quick restarts create A and then B;
            // when A's runnable runs, anrWatchDog is B, so only B starts.
            new Handler(appContext.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    if (anrWatchDog == watchDog) {
                        watchDog.start();
                    }
                }
            });
        }
    }

    /**
     * Checks whether the current process name (read from /proc/self/cmdline)
     * equals the application package name.
     */
    private static boolean isMainProcess() {
        String thisProcess = "";
        BufferedReader cmdlineReader = null;
        try {
            cmdlineReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/self/cmdline")));
            int c;
            StringBuilder processName = new StringBuilder();
            // read returns 0 at a NUL byte and -1 at end of file, so only the first NUL-separated
            // argument, the process name, is collected. A secondary process such as
            // "com.example.app:remote" never equals the package name.
            while ((c = cmdlineReader.read()) > 0) {
                processName.append((char) c);
            }
            thisProcess = processName.toString();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cmdlineReader != null) {
                    cmdlineReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If reading fails, thisProcess stays empty, the check is false and the watchdog helpers
        // do nothing. appContext must already be set by onCreate.
        return thisProcess.equals(appContext.getPackageName());
    }

    public static TopExceptionHandler getTopExceptionHandler() {
        return mTopExceptionHandler;
    }

}

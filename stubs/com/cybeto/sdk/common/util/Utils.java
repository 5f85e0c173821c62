/*
 * Stand-in for the Bee7 SDK's helpers com.cybeto.sdk.common.util.Utils. The backend switch keeps one
 * preferences entry: the dev backend is on in debuggable builds, where an override name (stored by
 * overrideBackendUrl, removed by clearBackendUrl) picks the dev host of that name.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;

public class Utils {
    private static final String PREFS = "bee7BackendPref";
    private static final String OVERRIDE_KEY = "backendOverride";

    public static boolean isDevBackendEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The override name, when the dev backend is on, replaces the first label of the dev host. */
    public static String getBackendUrl(Context context, String devUrl, String prodUrl, int unusedVariant) {
        if (!isDevBackendEnabled(context)) {
            return prodUrl;
        }
        String name = context.getSharedPreferences(PREFS, getMultiProcessPrefMode()).getString(OVERRIDE_KEY, null);
        if (!hasText(name)) {
            return devUrl;
        }
        Uri dev = Uri.parse(devUrl);
        String host = dev.getHost();
        return dev.buildUpon().encodedAuthority(name + host.substring(host.indexOf('.'))).build().toString();
    }

    public static void overrideBackendUrl(Context context, String name) {
        context.getSharedPreferences(PREFS, getMultiProcessPrefMode()).edit().putString(OVERRIDE_KEY, name).commit();
    }

    public static void clearBackendUrl(Context context) {
        context.getSharedPreferences(PREFS, getMultiProcessPrefMode()).edit().remove(OVERRIDE_KEY).commit();
    }

    public static boolean isRooted() {
        for (String dir : new String[] {"/system/bin/", "/system/xbin/", "/sbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isBroadbandNetwork(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    public static String getStoreId(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "" : installer;
    }

    @SuppressWarnings("deprecation")
    public static int getMultiProcessPrefMode() {
        return Context.MODE_MULTI_PROCESS;
    }

    public static boolean hasText(String s) {
        return s != null && s.trim().length() > 0;
    }
}

/*
 * Stand-in for Google Cloud Messaging's client library (not served). Push registration is a Google
 * service that is not rebuilt: registering issues this install a registration id (kept until it
 * unregisters) and hands it to the app's GCM service, the service in the app's manifest that
 * takes GCMBaseIntentService.ACTION_REGISTRATION, as GCM does; unregistering hands the id back
 * there as unregistered. No message ever arrives from a server.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFS = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("regId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("regId", id).commit();
        }
        deliver(context, GCMBaseIntentService.EXTRA_REGISTRATION_ID, id);
    }

    public static void unregister(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("regId", "");
        prefs.edit().remove("regId").commit();
        deliver(context, GCMBaseIntentService.EXTRA_UNREGISTERED, id);
    }

    private static void deliver(Context context, String extra, String value) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra(extra, value);
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(intent, 0)) {
            intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
            context.startService(intent);
            return;
        }
    }
}

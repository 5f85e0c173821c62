/*
 * Stand-in for Amazon Device Messaging (not served). A push service that is not rebuilt:
 * registering issues this install a registration id (kept until it unregisters) and hands it to
 * the app's ADM message handler, the service in the app's manifest that takes
 * ADMMessageHandlerBase.ACTION_REGISTRATION; unregistering hands the id back there as
 * unregistered. No message ever arrives from a server. With this class on the class path,
 * PushHandler's "is ADM available" check always picks ADM.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.UUID;

public class ADM {
    private static final String PREFS = "com.amazon.device.messaging";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public void startRegister() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("regId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("regId", id).commit();
        }
        deliver(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, id);
    }

    public void startUnregister() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("regId", "");
        prefs.edit().remove("regId").commit();
        deliver(ADMMessageHandlerBase.EXTRA_UNREGISTERED, id);
    }

    private void deliver(String extra, String value) {
        Intent intent = new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra(extra, value);
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(intent, 0)) {
            intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
            context.startService(intent);
            return;
        }
    }
}

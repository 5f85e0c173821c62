/*
 * Stand-in for Amazon Device Messaging (not served). A push service that is not rebuilt: the
 * requests are accepted and no registration id ever arrives. With this class on the class path,
 * PushHandler's "is ADM available" check always picks ADM.
 */
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {
    public ADM(Context context) {
    }

    public void startRegister() {
    }

    public void startUnregister() {
    }
}

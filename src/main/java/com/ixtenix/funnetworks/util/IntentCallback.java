package com.ixtenix.funnetworks.util;

import android.content.Intent;

/** Lets the caller adjust the intent (flags, extras) before an action is opened with it. */
public interface IntentCallback {

    void setProperties(Intent intent);
}

package com.ixtenix.talkingfriends.event;

import android.content.Intent;

/**
 * The payload of event -9 (Activity.onActivityResult). Callers read the values under two sets of
 * names: a/b/c and requestCode/resultCode/data.
 */
public class ActivityResult {
    public final int requestCode;
    public final int resultCode;
    public final Intent data;
    public final int a;
    public final int b;
    public final Intent c;

    public ActivityResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
        this.a = requestCode;
        this.b = resultCode;
        this.c = data;
    }
}

/*
 * Holds the request code, result code and returned Intent of Activity.onActivityResult in final
 * fields, so one event can carry all three.
 */
package com.ixtenix.talkingfriends.event;

import android.content.Intent;

/**
 * The payload of event -9 (Activity.onActivityResult).
 */
public class ActivityResult {
    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    public ActivityResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}

/*
 * Stand-in for the Bee7 SDK's send schedule com.cybeto.sdk.common.SendSchedule: when events were last sent,
 * kept in the SDK's preferences.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SendSchedule {
    private final SharedPreferences prefs;

    public SendSchedule(Context context) {
        prefs = context.getSharedPreferences("bee7SendSchedule", Context.MODE_PRIVATE);
    }

    public long getLastEventsSentTime() {
        return prefs.getLong("lastEventsSentTime", 0);
    }

    public void setLastEventsSentTime(long time) {
        prefs.edit().putLong("lastEventsSentTime", time).commit();
    }
}

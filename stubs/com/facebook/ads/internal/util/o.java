/*
 * Stand-in for Facebook Audience Network's internal video report helper (com.facebook.ads.internal.util.o):
 * the play report goes out on the first time update, and a time report with the position in seconds on
 * each pause.
 */
package com.facebook.ads.internal.util;

import android.content.Context;

import com.facebook.ads.internal.h.n;

import java.util.HashMap;

public class o {
    private final String timeReportUri;
    private final String playReportUri;
    private boolean playReported;

    public o(Context context, n player, String timeReportUri, String playReportUri) {
        this.timeReportUri = timeReportUri;
        this.playReportUri = playReportUri;
    }

    /** A time update at the position in milliseconds. */
    public void a(int position) {
        if (!playReported) {
            playReported = true;
            new r(new HashMap<String, String>()).execute(playReportUri);
        }
    }

    /** A pause at the position in milliseconds. */
    public void b(int position) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("time", String.valueOf(position / 1000));
        new r(data).execute(timeReportUri);
    }
}

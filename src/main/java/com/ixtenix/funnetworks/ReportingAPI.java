package com.ixtenix.funnetworks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.net.URLEncoder;

/**
 * The news and grid reporting log: events are sent in order on the log thread to the reporting URL
 * the grid stored (none while it is empty), and the completed news sessions are counted per
 * reporting id (from the grid).
 */
public class ReportingAPI {

    public static class Settings {
        /** The reporting id the grid gave, or null before any grid. */
        public String newsReportingId;
    }

    public class SessionCounter {
        public int getSessionCount(String reportingId) {
            return prefs.getInt("newsSessions" + reportingId, 0);
        }

        void countSession(String reportingId) {
            prefs.edit().putInt("newsSessions" + reportingId, getSessionCount(reportingId) + 1).commit();
        }
    }

    public final long appStartTime = System.currentTimeMillis();
    public final Settings settings = new Settings();
    public final SessionCounter sessionCounter = new SessionCounter();

    private final SharedPreferences prefs;
    private final Handler logHandler;

    public ReportingAPI(Context context) {
        prefs = Util.getPreferences(context);
        settings.newsReportingId = prefs.getString("reportingId", null);
        HandlerThread thread = new HandlerThread("ReportingAPI");
        thread.start();
        logHandler = new Handler(thread.getLooper());
    }

    public static String sha1(String s) {
        return Util.computeHash(s);
    }

    /** Sends the event with its name/value pairs, after the events logged before it. */
    public void logEvent(final String eventId, final String... params) {
        final StringBuilder query = new StringBuilder("event=").append(encode(eventId));
        for (int i = 0; i + 1 < params.length; i += 2) {
            query.append('&').append(encode(params[i])).append('=').append(encode(params[i + 1]));
        }
        logHandler.post(new Runnable() {
            @Override
            public void run() {
                String url = getReportingUrl();
                if (url.equals("")) {
                    return;
                }
                try {
                    RESTClient.fetchText(url + (url.contains("?") ? "&" : "?") + query, null, false,
                            FunNetworks.getUserAgent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static String encode(String s) {
        return URLEncoder.encode(String.valueOf(s));
    }

    /** Runs r on the log thread once the events logged before it are recorded. */
    public void runOnLogHandler(Runnable r) {
        logHandler.post(r);
    }

    /** The reporting URL the grid gave, or "" when none. */
    public String getReportingUrl() {
        return prefs.getString("reportingUrl", "");
    }

    public void markSessionCompleted() {
        sessionCounter.countSession(settings.newsReportingId);
        logEvent("session-completed");
    }

    public void gridDownloadFailed(boolean reportErrors, StringBuilder response) {
        if (reportErrors) {
            logEvent("grid-download-failed", "response", response.toString());
        }
    }
}

/*
 * Static analytics facade for session start and end, timed events and event logging with varargs
 * or map parameters. Every method body is empty, so each call returns at once without effect, even
 * with null arguments.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;

import java.util.Map;

public class Analytics {
    public static void startSession(Activity activity, String flurryAPIKey, boolean secure) {
    }

    public static void endSession(Activity activity) {
    }

    public static void startTimedEvent(String eventId, Object... params) {
    }

    public static void logEvent(String eventId, Object... params) {
    }

    public static void logEvent(String eventId, boolean timed, Object... params) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static void logEvent(String eventId, boolean timed, Map<String, String> parameters) {
    }

    public static void endTimedEvent(String eventId) {
    }

    public static void createSessionNotifier(Activity activity) {
    }
}

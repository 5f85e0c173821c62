/*
 * Collects analytics events, hands them to a BigQueryTracker and also uploads an older event log
 * kept in a local file. Every logEvent overload ends in logEvent(BigQueryEvent, boolean), which
 * queues the event and publishes at once for the session, gc and purchase groups. startSession and
 * endSession keep start and end timestamps in preferences and log a new-session event when a gap
 * of more than three minutes separates two runs. While a persisted flag allows it, publishEvents
 * also posts the stored log as JSON on a single background thread. The log is cleared after an
 * HTTP 200, and the flag is then stored as false.
 */
package com.ixtenix.funnetworks.tracker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ReportingAPI;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;

public class EventTracker implements NonObfuscatable, EventListener {

    private static final String FILE_NAME = "EventTrackerLog";
    /**
     * Appended after the device id and the timestamp before SHA-1 hashing, to form the s parameter
     * of the upload URL.
     */
    private static final String SIGNATURE_MAGIC = "SIGNATURE_SECRET_PLACEHOLDER";
    private static final String URL = "https://apps.example/rest/data/1/events";
    /**
     * Session start and end times, in epoch milliseconds, stored in the PREFS_EVENT_TRACKER_KEY
     * preferences file; -1 means not stored.
     */
    private static final String PREFS_SESSION_START_KEY = "prefsSessionStartKey";
    private static final String PREFS_SESSION_END_KEY = "prefsSessionEndKey";
    /**
     * Kept in Util.getPreferences rather than the tracker's own file; read once in the
     * constructor.
     */
    private static final String PREFS_EVENT_TRACKER_PUBLISH_OLD_LOGS = "prefsEventTrackerPublishOldLogs";
    /**
     * Counter stored next to the session times and incremented each time startSession begins a new
     * session.
     */
    public static final String PREFS_SESSION_ID_KEY = "prefsSessionIdKey";
    public static final String PREFS_EVENT_TRACKER_KEY = "prefsEventTrackerKey";
    /**
     * Groups that isGroupIdEnabled treats as enabled whatever the cached grid response lists.
     */
    private static final String[] permanentEvents = new String[] {"session", "gc", "bee7", "game-features", "button-click", "purchase", "minigame-start"};

    /**
     * The executor below is created only when this is true at construction, and the shown code
     * only ever sets it to false afterwards.
     */
    private boolean publishOldLogs = true;
    private boolean logPurchaseReceipt = true;
    private final Activity activity;
    private final BigQueryTracker tracker;
    /**
     * A single thread, so log uploads run one at a time in the order they were submitted.
     */
    private ExecutorService executorService;

    public EventTracker(Activity activity, BigQueryTracker bqTracker) {
        this.activity = activity;
        this.tracker = bqTracker;
        publishOldLogs = Util.getPreferences(activity).getBoolean(PREFS_EVENT_TRACKER_PUBLISH_OLD_LOGS, true);
        if (publishOldLogs) {
            executorService = Executors.newSingleThreadExecutor();
        }

        // listen to events
        EventBus.getInstance().addListener(-203, this);
        // Both ids are handled in onEvent.
        EventBus.getInstance().addListener(-204, this);

        // initialize new tracker
        try {
            // A NullPointerException from init is rethrown with that exception as its cause, so
            // the constructor fails instead of leaving an uninitialised tracker.
            bqTracker.init();
        } catch (NullPointerException e) {
            throw new RuntimeException("Bad install, user asked to reinstall. Possible missing native libs.", e);
        }
    }

    public EventTracker(Activity activity) {
        this(activity, new BigQueryTracker(activity));
    }

    public void logEvent(String[] gidAndEvent, String... params) {
        // Expects at least two elements: index 0 is the group id and index 1 is the event name.
        logEvent(gidAndEvent[0], gidAndEvent[1], params);
    }

    public void logEvent(String gid, String event, String... params) {
        logEvent(gid, event, false, params);
    }

    public void logEvent(String gid, String event, boolean force, String... params) {
        // build Big Query event
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder(event, gid);
        // params are read as key/value pairs, and an odd length drops all of them. This first pass
        // adds res before anything else wherever it appears: {"p1","a","res","42"} adds res=42,
        // then p1="a". A non-numeric res throws NumberFormatException.
        if (params != null && (params.length % 2) == 0) {
            // resource should always be first
            for (int i = 0; i < params.length / 2; ++i) {
                if (params[i * 2].equals("res")) {
                    builder.addParam("res", Long.valueOf(params[i * 2 + 1]));
                }
            }
        }
        if (params != null && (params.length % 2) == 0) {
            // Unknown keys are skipped, and a repeated key is added again in order. p3 and p4 must
            // parse as long or NumberFormatException propagates to the caller.
            for (int i = 0; i < params.length / 2; ++i) {
                if (params[i * 2].equals("p1")) {
                    builder.addParam("p1", params[i * 2 + 1]);
                } else if (params[i * 2].equals("p2")) {
                    builder.addParam("p2", params[i * 2 + 1]);
                } else if (params[i * 2].equals("p3")) {
                    builder.addParam("p3", Long.parseLong(params[i * 2 + 1]));
                } else if (params[i * 2].equals("p4")) {
                    builder.addParam("p4", Long.parseLong(params[i * 2 + 1]));
                } else if (params[i * 2].equals("p5")) {
                    builder.addParam("p5", params[i * 2 + 1]);
                } else if (params[i * 2].equals("data")) {
                    builder.addParam("data", params[i * 2 + 1]);
                }
            }
        }
        logEvent(builder.build(activity), force);
    }

    public void logEvent(BigQueryEvent event) {
        logEvent(event, false);
    }

    public void logEvent(BigQueryEvent event, boolean forceSendNow) {
        String gid = event.getGid();
        // The second argument is true when the caller forces it or when the group is enabled by
        // isGroupIdEnabled.
        tracker.addEvent(event, forceSendNow || isGroupIdEnabled(gid));
        // commit events only on important events
        if (gid.equals("session") || gid.equals("gc") || gid.equals("purchase")) {
            publishEvents();
        }
    }

    public void startSession() {
        SharedPreferences sp = activity.getSharedPreferences(PREFS_EVENT_TRACKER_KEY, Activity.MODE_PRIVATE);

        // A key stored with another type makes getLong throw ClassCastException; removing it lets
        // the reads below fall back to -1.
        try {
            sp.getLong(PREFS_SESSION_START_KEY, -1l);
        } catch (ClassCastException e) {
            sp.edit().remove(PREFS_SESSION_START_KEY).commit();
        }
        try {
            sp.getLong(PREFS_SESSION_END_KEY, -1l);
        } catch (ClassCastException e) {
            sp.edit().remove(PREFS_SESSION_END_KEY).commit();
        }

        long sessionStart = sp.getLong(PREFS_SESSION_START_KEY, -1l);
        long sessionEnd = sp.getLong(PREFS_SESSION_END_KEY, -1l);
        long now = System.currentTimeMillis();

        // Session end time must be more then 3 min. ago for new session.
        if ((sessionStart != -1l) && (sessionEnd != -1l) && ((now > sessionEnd + 3 * 60 * 1000) && (sessionEnd > sessionStart))) {
            // res is the length of the previous session in milliseconds.
            logEvent(TrackerTypes.newSession[0], TrackerTypes.newSession[1], new String[] {"res",
                    String.valueOf(sessionEnd - sessionStart)});
            int sesId = sp.getInt(PREFS_SESSION_ID_KEY, 0);
            Editor ed = sp.edit();
            // Only the start moves, so the end now lies before the start and no further session is
            // logged until endSession stamps a later time.
            ed.putLong(PREFS_SESSION_START_KEY, now);
            ed.putInt(PREFS_SESSION_ID_KEY, sesId + 1);
            ed.commit();
            EventBus.getInstance().fireEvent(-22);
        } else if (sessionStart == -1l && sessionEnd == -1l) {
            // first application start logs new session without any parameters
            logEvent(TrackerTypes.newSession[0], TrackerTypes.newSession[1]);
        }
        // Also covers a stored end with no stored start: no event is logged, and only the start is
        // written.
        if (sessionStart == -1l) {
            Editor ed = sp.edit();
            ed.putLong(PREFS_SESSION_START_KEY, now);
            ed.commit();
        }
    }

    public void endSession() {
        SharedPreferences sp = activity.getSharedPreferences(PREFS_EVENT_TRACKER_KEY, Activity.MODE_PRIVATE);
        Editor ed = sp.edit();
        // Only records the end; startSession decides from it on the next start whether a new
        // session begins.
        ed.putLong(PREFS_SESSION_END_KEY, System.currentTimeMillis());
        ed.commit();
    }

    private void clearEventLog() {
        // Runs on the UI thread, the same thread getEvents reads the file on, so the read and the
        // clearing never overlap.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Util.storeData(activity, FILE_NAME, "");
                    setDontPublishOldLogs();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void publishEvents() {
        // publish new event tracker
        tracker.trySendEvents();

        if (publishOldLogs) {
            executorService.submit(new Runnable() {

                @Override
                public void run() {
                    HttpClient httpClient = null;
                    HttpResponse resp = null;
                    String events = null;
                    String postUrl = null;
                    try {
                        // Blocks this worker thread until the UI thread has read the log file.
                        events = getEvents();
                        // An empty log, including one that failed to parse, switches old-log
                        // publishing off without sending a request.
                        if (events.equals("")) {
                            setDontPublishOldLogs();
                            return;
                        }

                        StringBuilder sb = new StringBuilder(URL);

                        sb.append("/?");
                        String ts = String.valueOf(System.currentTimeMillis());
                        // The same ts value goes into the signature and into the ts parameter, so
                        // both describe one timestamp.
                        sb.append("s=" + ReportingAPI.sha1(Util.getDeviceId(activity, true) + ts + SIGNATURE_MAGIC));
                        sb.append("&ts=" + ts);

                        String reportingId = getReportingID();
                        // reportingId is added only when the cached grid response has a non-empty
                        // one.
                        if (reportingId != null && !reportingId.equals("")) {
                            sb.append("&reportingId=" + getReportingID());
                        }

                        sb.append("&uid=" + Util.getDeviceId(activity, true));
                        // platform is the part of the grid URL prefix after its last slash:
                        // "a/b/android" gives "android", and a prefix with no slash is used whole.
                        sb.append("&platform=" + FunNetworks.getGridUrlPrefix().substring(FunNetworks.getGridUrlPrefix().lastIndexOf("/") + 1));
                        sb.append("&appId=" + activity.getPackageName());
                        // A missing package raises NameNotFoundException, which is caught below,
                        // so no request is sent.
                        sb.append("&appVersion=" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);

                        SharedPreferences prefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
                        String pid = prefs.getString("bsb_pid", null);
                        if (pid != null) {
                            // pid is added only when the "prefs" file holds bsb_pid, URL-encoded.
                            sb.append("&pid=" + URLEncoder.encode(pid));
                        }

                        postUrl = FunNetworks.adjustUrlForContext(sb.toString(), activity);
                        httpClient = new DefaultHttpClient();

                        HttpPost post = new HttpPost(postUrl);
                        post.setHeader("Content-Type", "application/json");

                        // The body is the JSON array text from getEvents, sent as UTF-8.
                        StringEntity se = new StringEntity(events, HTTP.UTF_8);
                        post.setEntity(se);

                        resp = httpClient.execute(post);
                        StatusLine status = resp.getStatusLine();
                        int statusCode = status.getStatusCode();

                        new StringBuilder("EVENTTRACKER: publishEvents: status = ").append(status).append(", url = ").append(postUrl)
                                .append(", events = ").append(events);

                        // Any other status leaves the log and the flag as they are, so the next
                        // publishEvents call uploads it again.
                        if (statusCode == HttpStatus.SC_OK) {
                            // publishing was successful, clear event log
                            clearEventLog();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // The response entity is consumed and the connection manager shut down
                            // because each upload creates its own client.
                            if (resp != null) {
                                HttpEntity entity = resp.getEntity();
                                if (entity != null) {
                                    entity.consumeContent();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (httpClient != null) {
                            httpClient.getConnectionManager().shutdown();
                        }
                    }
                }
            });
        }
    }

    /**
     * Must be called off the UI thread: there runOnUiThread would run the read at once, the notify
     * would come before the wait, and the wait would not return.
     */
    private String getEvents() {
        try {
            final class EventLogHolder {
                String json;
            }
            final EventLogHolder holder = new EventLogHolder();
            // The lock is taken before posting, so the UI thread's notify cannot run until wait
            // has released it, and the notify is not missed.
            synchronized (holder) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            holder.json = Util.readData(activity, FILE_NAME);
                        } catch (IOException exc) {
                            exc.printStackTrace();
                        } finally {
                            synchronized (holder) {
                                holder.notify();
                            }
                        }
                    }
                });
                try {
                    holder.wait();
                } catch (InterruptedException e) {
                }
            }
            if (holder.json != null && !holder.json.equals("")) {
                // Parsing checks that the file holds a JSON array; on JSONException the method
                // returns "" and the caller treats the log as empty.
                return new JSONArray(holder.json).toString();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the cached grid response from the jsonResponse file; a missing file, response or id
     * gives "".
     */
    private String getReportingID() {
        String rID = "";
        try {
            GridResponse gridResponse = Util.readData(activity, "jsonResponse", GridResponse.class);
            rID = gridResponse == null || gridResponse.reportingId == null ? "" : gridResponse.reportingId;
        } catch (IOException e) {
            // ignore, rid is optional
        }
        return rID;
    }

    /**
     * An event group is enabled in a debuggable build, in the permanent list, or when
     * activeEventGroups of the cached grid response lists it. A read failure leaves the result
     * false.
     */
    private boolean isGroupIdEnabled(String groupId) {
        // all groups enabled for debug build
        boolean isDebug = ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        if (isDebug) {
            return true;
        }
        // permanent groups
        if (Arrays.asList(permanentEvents).contains(groupId)) {
            return true;
        }

        boolean ret = false;
        // dynamic groups
        try {
            GridResponse gridResponse = Util.readData(activity, "jsonResponse", GridResponse.class);

            if (gridResponse != null) {
                if (gridResponse.activeEventGroups != null && gridResponse.activeEventGroups.contains(groupId)) {
                    ret = true;
                }

            }
        } catch (IOException exc) {
            exc.printStackTrace();
        }
        return ret;
    }

    /**
     * Disables (default: enabled) logging of purchase receipt.
     */
    public void setLogPurchaseReceipt(boolean enabled) {
        logPurchaseReceipt = enabled;
    }

    @Override
    public void onEvent(int eventId, Object o) {
        // -203 must carry a Boolean, logged as p1 yes or no. -204 must carry a Pair of strings,
        // logged as p2 and data, and only while logPurchaseReceipt is true. Other payload types
        // throw ClassCastException.
        if (eventId == -203) {
            logEvent(TrackerTypes.verification, "p1", ((Boolean) o).booleanValue() ? "yes" : "no");
        } else if (eventId == -204 && logPurchaseReceipt) {
            @SuppressWarnings("unchecked")
            Pair<String, String> receipt = (Pair<String, String>) o;
            logEvent(TrackerTypes.receipt, "p2", receipt.first, "data", receipt.second);
        }
    }

    private void setDontPublishOldLogs() {
        publishOldLogs = false;
        // The flag changes in memory at once, while apply writes the preference asynchronously;
        // the constructor reads the stored value.
        Util.getPreferences(activity).edit().putBoolean(PREFS_EVENT_TRACKER_PUBLISH_OLD_LOGS, false).apply();
    }

    /**
     * Filled by Util.readData from the jsonResponse file. toString prints only reportingId.
     */
    public static class GridResponse implements NonObfuscatable {
        public String reportingId;
        public List<String> activeEventGroups;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("(\n");
            sb.append("  reportingId = " + reportingId).append("\n");
            sb.append(")");
            return sb.toString();
        }
    }

    public BigQueryTracker getBQTracker() {
        return tracker;
    }

}

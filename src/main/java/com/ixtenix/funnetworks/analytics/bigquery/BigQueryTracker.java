/*
 * Decides which analytics events get queued and when queued events are sent, delegating storage
 * and upload to BigQueryWorker. init must run first, since it creates the active group set and
 * loads grid settings when a "jsonResponse" file already exists. onGridLoad reloads the reporting
 * id, rewarded-push flag, upload URL override and active event groups from preferences. Sending
 * needs a network, analytics permission and a loaded grid, and at least ten queued events unless
 * forced.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Util;

import java.util.HashSet;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;

public class BigQueryTracker {

    protected final String TAG = "BigQueryTracker";
    
    protected final int minEventsToSend = 10;

    /**
     * Guards init so that repeated calls do not reinitialise the worker or replace the group set.
     */
    private boolean initialized = false;
    private boolean gridLoaded = false;
    
    private final BigQueryWorker worker;
    private final Context context;
    
    protected HashSet<String> activeGroupIds;
    protected String reportingId;
    protected boolean pushedGrid;

    public BigQueryTracker(Context context) {
        this(context, new BigQueryWorker(context));
    }
    
    public BigQueryTracker(Context context, BigQueryWorker bigQueryWorker) {
        this.context = context;
        worker = bigQueryWorker;

        Assert.assertNotNull(context);
        Assert.assertNotNull(worker);
    }

    public void init() {
        if (!initialized) {
            worker.init();

            activeGroupIds = new HashSet<String>();

            // The grid counts as loaded when the "jsonResponse" file exists; until then sends are
            // refused unless the grid check is ignored.
            gridLoaded = Util.fileExists(context, "jsonResponse");

            if (gridLoaded) {
                onGridLoad();
            }
            
            initialized = true;
        }
    }

    public void onGridLoad() {
        SharedPreferences settings = Util.getPreferences(context);
        
        gridLoaded = true;
        
        reportingId = settings.getString("reportingId", null);
        pushedGrid = Boolean.parseBoolean(settings.getString("rewardedPushRequest", "false"));
        worker.setUrlOverride(settings.getString("eventsUrlOverride", null));

        // The set is cleared before refilling, so groups dropped from preferences stop passing the
        // filter; malformed JSON keeps only the ids added before the error.
        activeGroupIds.clear();

        String groupIds = settings.getString("activeEventGroups", null);
        if (groupIds != null) {
            try {
                JSONArray jsonArray = new JSONArray(groupIds);
                for (int i = 0; i < jsonArray.length(); i++) {
                    activeGroupIds.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }

        new StringBuilder().append("reportingId = ").append(reportingId).append(", pushedGrid = ").append(pushedGrid)
                .append(", urlOverride = ").append(worker.urlOverride).append(", activeGroupIds = ").append(groupIds);
    }

    public void addEvent(BigQueryEvent e) {
        addEvent(e, false);
    }

    /**
     * Events are filtered by their group id, but can be forced to store
     * regardless of custom group id from grid content
     *
     * @param e BigQueryEvent
     * @param forceAdd force event to be stored no matter which group id it belongs
     */
    public void addEvent(BigQueryEvent e, boolean forceAdd) {
        if (!Util.isAnalyticsAllowed(context)) {
            new StringBuilder().append("User opted out of Analytics. Won't add event: ").append(e);

            return;
        }

        // forceAdd skips only the group filter; the analytics opt-out above still applies.
        if (!forceAdd && !isActiveGroup(e.getGid())) {
            return;
        }

        worker.postAddEvent(e);

        new StringBuilder().append("Added event: ").append(e);
    }

    public final boolean isActiveGroup(String gid) {
        return activeGroupIds.contains(gid);
    }

    public final boolean trySendEvents() {
        return sendEventsIfReady(false, false);
    }

    public final boolean sendEvents(boolean force) {
        return sendEventsIfReady(force, false);
    }

    /**
     * ignoreGridCheck bypasses only the grid-loaded test, not the online or permission checks; for
     * example, 9 queued events against the minimum of 10 send nothing unless force is true.
     */
    public final boolean sendEventsIfReady(boolean force, boolean ignoreGridCheck) {
        if (!Util.isOnline(context)) {
            return false;
        }

        if (!Util.isAnalyticsAllowed(context)) {
            return false;
        }

        if (ignoreGridCheck || gridLoaded) {
            if (force || worker.eventCount >= minEventsToSend) {
                worker.postSendEvents(reportingId);

                return true;
            } else {
                new StringBuilder().append("Won't send events to backend. Not enough events: ").append(worker.eventCount)
                    .append("/").append(minEventsToSend);
            }
        }

        return false;
    }
}

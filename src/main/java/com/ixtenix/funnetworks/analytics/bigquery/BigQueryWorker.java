/*
 * Keeps events in a SQLite table and uploads them in batches, with all database and network work
 * on one handler thread. init() starts that thread and posts the opening of the database first, so
 * every later postAddEvent or postSendEvents runs after it in post order; either one called before
 * init() finds no handler. A batch leaves the table only when the upload returns HTTP 200.
 * eventCount is kept in step with the table so other threads can read it without a query.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.db.BigQueryEventTable;
import com.ixtenix.funnetworks.util.RESTClient;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.List;

/**
 * Stores events in the SQLite table {@link BigQueryEventTable} and uploads them in batches, all on
 * one worker thread. A batch is deleted only after the backend accepted it (HTTP 200).
 */
public class BigQueryWorker {

    public static final String DEFAULT_EVENTS_URL = "http://apps.funnetworks.example/rest/data/1/bq-events/";
    private static final String DATABASE_NAME = "bigquery.db";

    /** The upload URL the grid gave ("eventsUrlOverride"), or null for the default one. */
    public volatile String urlOverride;
    /** Events stored and not yet uploaded. */
    public volatile long eventCount;

    private final Context context;
    private final BigQueryEventTable table = new BigQueryEventTable();
    private SQLiteDatabase db;
    private Handler handler;

    public BigQueryWorker(Context context) {
        this.context = context;
    }

    public void init() {
        HandlerThread thread = new HandlerThread("BigQueryWorker");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                db = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        table.createTable(db);
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                }.getWritableDatabase();
                // Counts the rows already in the table, so events left from an earlier run are
                // included.
                eventCount = BigQueryEventTable.count(db);
            }
        });
    }

    public void setUrlOverride(String urlOverride) {
        this.urlOverride = urlOverride;
    }

    public void postAddEvent(final BigQueryEvent e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                table.add(db, e);
                // a stored event gets its sequence number
                if (e.sequenceNumber != null) {
                    eventCount++;
                }
            }
        });
    }

    public void postSendEvents(final String reportingId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendEvents(reportingId);
            }
        });
    }

    private void sendEvents(String reportingId) {
        // Reads at most batchSize events, so a long backlog goes out over several postSendEvents
        // calls; a null list ends the run without a request.
        List<BigQueryEvent> events = BigQueryEventTable.queryEvents(BigQueryEventTable.batchSize, db);
        if (events == null) {
            return;
        }
        try {
            JSONArray body = new JSONArray();
            for (BigQueryEvent e : events) {
                body.put(new JSONObject(e.data));
            }
            // The grid's override replaces the default URL completely; only the default one is
            // adjusted for the context.
            String url = urlOverride != null ? urlOverride : FunNetworks.adjustUrlForContext(DEFAULT_EVENTS_URL, context);
            if (reportingId != null) {
                // Adds the id as a further query parameter, using "&" when the URL already has a
                // query; for example ".../x?a=1" becomes ".../x?a=1&reportingId=abc".
                url += (url.contains("?") ? "&" : "?") + "reportingId=" + URLEncoder.encode(reportingId, "UTF-8");
            }
            HttpResponse response = RESTClient.sendJson(url, body.toString(), FunNetworks.getUserAgent());
            // Reads the response body to its end so the connection is released, whatever the
            // status.
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
            // Any other status, like an exception, leaves the batch in the table for the next
            // postSendEvents.
            if (response.getStatusLine().getStatusCode() == 200) {
                table.delete(events, db);
            }
        } catch (Exception e) {
            // kept for the next upload
        }
        // Counts again from the table rather than subtracting, so eventCount matches the stored
        // rows after a delete, a failure or an exception.
        eventCount = BigQueryEventTable.count(db);
    }
}

/*
 * Starts the app against a local backend whose grid reply turns on the "ads" event group and sets
 * the BigQuery upload URL. It then checks that events are stored only for active groups and are
 * uploaded together once ten are stored. The test waits on storedEvents and trySendEvents because
 * storage and upload run off the test thread.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.unity.UnityHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BigQueryTest {
    private LoopbackBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new LoopbackBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void eventsOfActiveGroupsAreStoredThenUploadedInABatchOfTenAndRemoved() throws Exception {
        backend.on("/bq", 200, "");
        // The reply marks only "ads" as active, and its "e.eU" field names the upload URL.
        backend.on("/grid/", 200, GridTest.gridReply(backend)
                .put("activeEventGroups", new JSONArray().put("ads"))
                .put("e", new JSONObject().put("eU", backend.url("/bq"))).toString());
        final UnityHelper app = backend.startApp();
        final BigQueryTracker tracker = app.getBqTracker();
        // Events added before the grid reply is applied would be checked against no active groups.
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return tracker.isActiveGroup("ads");
            }
        });

        // the start's new session is the first event stored
        tracker.addEvent(new BigQueryEvent.Builder("game", "level").build(app));
        // Eight "ads" events with n from 0 to 7 are added; the "game" event above belongs to an
        // inactive group and is not stored, so the count reaches 9 together with the new session.
        for (int i = 0; i < 8; i++) {
            tracker.addEvent(new BigQueryEvent.Builder("ads", "banner").addParam("n", i).build(app));
        }
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return LoopbackBackend.storedEvents(app, 500).size() == 9;
            }
        });
        // below the threshold of 10, nothing is sent
        assertFalse(tracker.trySendEvents());

        // The tenth stored event reaches the threshold, so a retried trySendEvents eventually
        // returns true.
        tracker.addEvent(new BigQueryEvent.Builder("ads", "banner").addParam("n", 8).build(app));
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return tracker.trySendEvents();
            }
        });
        // Uploaded events are removed from storage.
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return LoopbackBackend.storedEvents(app, 500).isEmpty();
            }
        });

        assertEquals(1, backend.requestsTo("/bq").size());
        LoopbackBackend.Request upload = backend.requestsTo("/bq").get(0);
        assertEquals("POST", upload.method);
        // The reportingId comes from the grid reply and is added to the upload URL as a query
        // parameter.
        assertEquals("/bq?reportingId=rep-1", upload.uri);
        JSONArray batch = new JSONArray(upload.body);
        assertEquals(10, batch.length());
        assertEquals("new-session", batch.getJSONObject(0).getString("eid"));
        // Entries 1 to 9 are the "ads" events in the order they were added, so n = i - 1, and each
        // carries an "rts" field that the test never set.
        for (int i = 1; i < 10; i++) {
            assertEquals("ads", batch.getJSONObject(i).getString("gid"));
            assertEquals(i - 1, batch.getJSONObject(i).getInt("n"));
            assertTrue(batch.getJSONObject(i).has("rts"));
        }
    }
}

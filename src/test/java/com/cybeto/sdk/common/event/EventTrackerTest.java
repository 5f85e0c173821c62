/*
 * Runs an event tracker against a local HTTP server that records each body posted to /events. It
 * checks how tracked events are stored, grouped into batches and posted, and how points keys are
 * saved per role. setUp builds the tracker with a database, a backend whose user is "user1", a
 * send schedule and the key "key1", then enables it for two event types with a batch size of two.
 * Each test tracks events, calls sendPendingEvents and reads the recorded posts through events().
 */
package com.cybeto.sdk.common.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cybeto.sdk.common.Backend;
import com.cybeto.sdk.common.Configuration.EventType;
import com.cybeto.sdk.common.Database;
import com.cybeto.sdk.common.SendSchedule;
import com.ixtenix.funnetworks.LoopbackBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {
    /**
     * Bodies of the posts answered with 200, in arrival order; events(n) reads the "events" array
     * of the n-th one.
     */
    private final List<JSONObject> posts = new ArrayList<JSONObject>();
    /**
     * Reply status for /events, which tests change to make a post fail; it is volatile so the
     * server's handler sees writes made by the test thread.
     */
    private volatile int status = 200;
    private LoopbackBackend server;
    private Application app;
    private SendSchedule schedule;
    private EventTracker tracker;

    @Before
    public void setUp() throws IOException {
        server = new LoopbackBackend();
        server.on("/events", new LoopbackBackend.Answer() {
            @Override
            public Object[] answer(LoopbackBackend.Request request) throws Exception {
                // A post answered with an error is not recorded, so posts holds only the
                // deliveries that succeeded.
                if (status == 200) {
                    posts.add(new JSONObject(request.body));
                }
                return new Object[] {status, ""};
            }
        });
        app = RuntimeEnvironment.getApplication();
        schedule = new SendSchedule(app);
        tracker = new EventTracker(app, new Database(app),
                new Backend(server.url(""), "user1"), schedule, "key1");
        tracker.setEnabled(true);
        tracker.setEventTypes(EnumSet.of(EventType.OFFERING, EventType.OFFERING_EXTRAS_2));
        tracker.setPublisherId("pub1");
        // With a batch size of two, three stored events go out as a post of two followed by a post
        // of one.
        tracker.setBatchSize(2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONArray events(int post) throws Exception {
        return posts.get(post).getJSONArray("events");
    }

    @Test
    public void storesEventsAndSendsThemInBatchesWithThePointsKey() throws Exception {
        // The true flag stores the map for the role read by loadPointsKey; the JSON maps campaign
        // "app1" to its key.
        EventTracker.savePointsKey(app, "{\"app1\":\"pk-imp\"}", true);
        assertEquals("pk-imp", EventTracker.loadPointsKey(app, "app1"));

        tracker.trackImpression("app1", 5, 1, "click1", 1, "ext");
        tracker.trackImpression("app2", 5, 1, "click2", 1, "ext");
        tracker.trackOpen("app3", "click3");
        // These four tracking calls lead to three posted events in all: two in the first post and
        // one in the second.
        tracker.trackPublisherSession(10, 20, 3);

        // The return value tells whether events remain after the batch is sent: true here with one
        // left, and false on the next call once that one is sent.
        assertTrue(tracker.sendPendingEvents(true));
        assertEquals(1, posts.size());
        assertEquals("key1", posts.get(0).getString("apiKey"));
        assertEquals("PUBLISHER", posts.get(0).getString("mode"));
        JSONObject first = events(0).getJSONObject(0);
        assertEquals(2, events(0).length());
        assertEquals("IMPRESSION", first.getString("eventId"));
        assertEquals("OFFERING", first.getString("eventType"));
        assertEquals("app1", first.getString("campaignId"));
        assertEquals("pub1", first.getString("appId"));
        assertEquals("user1", first.getString("userId"));
        assertEquals("pk-imp", first.getString("campaignPointsKey"));

        assertFalse(tracker.sendPendingEvents(true));
        assertEquals(1, events(1).length());
        assertEquals("OPEN", events(1).getJSONObject(0).getString("eventId"));
        // Campaign "app3" has no stored points key, so the field is present but empty.
        assertEquals("", events(1).getJSONObject(0).getString("campaignPointsKey"));

        // Nothing is left to send, so no post is made and the count stays at two.
        assertFalse(tracker.sendPendingEvents(true));
        assertEquals(2, posts.size());
    }

    @Test
    public void disabledTrackerStoresNothing() {
        tracker.setEnabled(false);
        tracker.trackOpen("app1", "click1");
        // No event was stored while disabled, so there is nothing to post and the call returns
        // false.
        assertFalse(tracker.sendPendingEvents(true));
        assertEquals(0, posts.size());
    }

    @Test
    public void waitsForTheIntervalOrAFullBatch() throws Exception {
        tracker.setSendInterval(3600);
        // Recording a send as just made, with an interval of an hour, makes an unforced send not
        // yet due.
        schedule.setLastEventsSentTime(System.currentTimeMillis());
        tracker.trackOpen("app1", "click1");
        // One event is below the batch size of two and the interval has not passed, so nothing is
        // posted.
        assertFalse(tracker.sendPendingEvents(false));
        assertEquals(0, posts.size());

        tracker.trackOpen("app2", "click2");
        // The second event fills a batch, which is posted without waiting for the interval; the
        // call returns false because no events remain.
        assertFalse(tracker.sendPendingEvents(false));
        assertEquals(2, events(0).length());
    }

    @Test
    public void aFailedPostKeepsTheEvents() throws Exception {
        tracker.trackOpen("app1", "click1");
        // The 500 reply makes this send fail, so the event stays stored and is posted on the next
        // call once the status is back to 200.
        status = 500;
        assertFalse(tracker.sendPendingEvents(true));
        status = 200;
        assertFalse(tracker.sendPendingEvents(true));
        assertEquals(1, events(0).length());
    }

    @Test
    public void pointsKeysAreKeptPerRoleAndUnreadableOnesAreEmpty() {
        // The false flag stores keys for the other role: they can be read through
        // loadPointsKeyForMode(false) but not through loadPointsKey.
        EventTracker.savePointsKey(app, "{\"c1\":\"adv-key\"}", false);
        assertEquals("adv-key", EventTracker.loadPointsKeyForMode(app, false, "c1"));
        assertEquals("", EventTracker.loadPointsKey(app, "c1"));

        // A value that does not parse as JSON, or null, makes lookups return an empty string
        // rather than fail.
        EventTracker.savePointsKey(app, "not json", true);
        assertEquals("", EventTracker.loadPointsKey(app, "c1"));
        EventTracker.savePointsKey(app, null, true);
        assertEquals("", EventTracker.loadPointsKey(app, "c1"));
    }
}

/*
 * Tests of session tracking, purchase events and install-source polling. Each test starts the app
 * against a LoopbackBackend and reads the result back from the BigQuery events the app stores in
 * its local database, from its preferences, or from the requests a second server received. The
 * install-source tests bind that second server to port 80 of this machine and seed the
 * installSource preferences before the start to choose which scheduling path runs. A listener on
 * the event bus, added before each test and removed after it, records the events fired under id
 * -22.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Pair;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.UnityHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Sessions, purchase events and the install source, as the start joins the event tracker. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private LoopbackBackend backend;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<Integer> newSessions = new ArrayList<Integer>();
    private final EventListener newSessionListener = new EventListener() {
        @Override
        public void onEvent(int eventId, Object data) {
            newSessions.add(eventId);
        }
    };

    @Before
    public void setUp() throws Exception {
        backend = new LoopbackBackend();
        // Added before any start so that events fired during the start are recorded; removed in
        // tearDown so listeners don't pile up on the shared bus.
        EventBus.getInstance().addListener(-22, newSessionListener);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().removeListener(-22, newSessionListener);
        backend.stop();
    }

    /** The stored BigQuery events with this event id, oldest first. */
    static List<JSONObject> events(UnityHelper app, String eid) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        // Reads at most 500 stored events and keeps those whose eid matches.
        for (BigQueryEvent event : LoopbackBackend.storedEvents(app, 500)) {
            JSONObject data = new JSONObject(event.data);
            if (data.getString("eid").equals(eid)) {
                found.add(data);
            }
        }
        return found;
    }

    /**
     * Polls until exactly count events of that id are stored; if there are ever more than count,
     * the wait times out.
     */
    static void waitForEvents(final UnityHelper app, final String eid, final int count) throws Exception {
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return events(app, eid).size() == count;
            }
        });
    }

    /** Moves the stored session times back, as if that much time had passed since. */
    private static void timePasses(UnityHelper app, long ms) {
        // Moving both the start and the end back shifts the session into the past without changing
        // its length; missing keys count as 0.
        SharedPreferences prefs = app.getSharedPreferences("prefsEventTrackerKey", 0);
        prefs.edit().putLong("prefsSessionStartKey", prefs.getLong("prefsSessionStartKey", 0) - ms)
                .putLong("prefsSessionEndKey", prefs.getLong("prefsSessionEndKey", 0) - ms).commit();
    }

    @Test
    public void aReturnAfterThreeMinutesAwayStartsANewSessionAnEarlierOneGoesOn() throws Exception {
        UnityHelper app = backend.startApp();
        // the first start: a new session without a length
        waitForEvents(app, "new-session", 1);
        assertEquals("session", events(app, "new-session").get(0).getString("gid"));
        SharedPreferences prefs = app.getSharedPreferences("prefsEventTrackerKey", 0);
        // Only the start moves back a minute, so the first session is at least one minute long
        // before the gaps below.
        prefs.edit().putLong("prefsSessionStartKey", prefs.getLong("prefsSessionStartKey", 0) - 60000).commit();

        backend.controller.pause();
        // Two minutes away is under the three that end a session.
        timePasses(app, 2 * 60 * 1000);
        // This resume continues the session, and the pause after it stores a new end time, so the
        // next gap counts from here.
        backend.controller.resume();
        backend.controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // back within 3 minutes: the same session goes on
        assertEquals(1, events(app, "new-session").size());
        assertTrue(newSessions.isEmpty());

        // Four more minutes away is over three, so the next resume starts a new session.
        timePasses(app, 4 * 60 * 1000);
        // Read before the resume, which is where the new session begins.
        long length = prefs.getLong("prefsSessionEndKey", 0) - prefs.getLong("prefsSessionStartKey", 0);
        backend.controller.resume();
        waitForEvents(app, "new-session", 2);
        assertEquals(1, newSessions.size());
        // the session that ended lasted from the first start to the last pause
        assertTrue(length >= 3 * 60 * 1000);
        assertEquals(length, events(app, "new-session").get(1).getLong("res"));
        // The session id goes from 0 to 1 after the one new session that followed the first.
        assertEquals(1, prefs.getInt("prefsSessionIdKey", 0));
    }

    @Test
    public void purchaseVerificationAndReceiptsAreLogged() throws Exception {
        UnityHelper app = backend.startApp();
        // Fired on the shared bus: FALSE under -203, and a product id with its receipt JSON under
        // -204. The tracker logs them as p1 "no", and as p2 and data.
        EventBus.getInstance().fireEvent(-203, Boolean.FALSE);
        EventBus.getInstance().fireEvent(-204, new Pair<String, String>("game.coins.1", "{\"orderId\":\"o-1\"}"));

        waitForEvents(app, "verification", 1);
        waitForEvents(app, "receipt", 1);
        JSONObject verification = events(app, "verification").get(0);
        assertEquals("purchase", verification.getString("gid"));
        assertEquals("no", verification.getString("p1"));
        JSONObject receipt = events(app, "receipt").get(0);
        assertEquals("game.coins.1", receipt.getString("p2"));
        assertEquals("{\"orderId\":\"o-1\"}", receipt.getString("data"));
    }

    @Test
    public void theInstallSourceIsPolledStoredAndLogged() throws Exception {
        // the tracker host is this machine (see the hosts file of the tests)
        LoopbackBackend tracker = new LoopbackBackend(80);
        // Answers every path under the sources prefix with a full source record, whatever uid and
        // appId are in the query.
        tracker.on("/rest/talkingFriends/v1/trackers/sources/", 200, "{\"source\":\"adnet\",\"preciseSource\":\"adnet-7\","
                + "\"campaignName\":\"spring\",\"medium\":\"cpi\",\"conversionTimestamp\":\"1700000000\"}");
        try {
            // Turns on the source event group, the gid that the logged user_source event carries.
            backend.on("/grid/", 200, GridTest.gridReply(backend)
                    .put("activeEventGroups", new JSONArray().put("source")).toString());
            final UnityHelper app = backend.startApp();

            // asked 20 s after the first start
            LoopbackBackend.waitUntil(40000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return !events(app, "user_source").isEmpty();
                }
            });
            // other tests' apps may ask too: this app's ask is the one with its user id
            assertFalse(tracker.requestsTo("/rest/talkingFriends/v1/trackers/sources/?uid="
                    + Util.getDeviceId(app, true) + "&appId=com.ixtenix.mytalkinghank").isEmpty());
            // The answer's fields are kept as strings in the installSource preferences.
            SharedPreferences stored = app.getSharedPreferences("installSource", 0);
            assertEquals("adnet", stored.getString("source", null));
            assertEquals("1700000000", stored.getString("conversionTimestamp", null));
            // Fields of the stored event: source goes to p1, preciseSource to p2, medium to p5 and
            // campaignName to data.
            JSONObject logged = events(app, "user_source").get(0);
            assertEquals("source", logged.getString("gid"));
            assertEquals("adnet", logged.getString("p1"));
            assertEquals("adnet-7", logged.getString("p2"));
            assertEquals("cpi", logged.getString("p5"));
            assertEquals("spring", logged.getString("data"));
        } finally {
            tracker.stop();
        }
    }

    @Test
    public void theInstallSourceIsAskedAgainOnItsScheduleAfterTwoFailedAsks() throws Exception {
        LoopbackBackend tracker = new LoopbackBackend(80);
        final Map<String, Integer> asks = new HashMap<String, Integer>();
        // A context at / catches every path on the tracker server.
        tracker.on("/", new LoopbackBackend.Answer() {
            public Object[] answer(LoopbackBackend.Request request) {
                // per app (other tests' apps may ask too): two failures, then the source
                String uid = request.uri.replaceAll(".*uid=([^&]*).*", "$1");
                synchronized (asks) {
                    asks.put(uid, asks.containsKey(uid) ? asks.get(uid) + 1 : 1);
                    // Asks 1 and 2 get 503; ask 3 and any later ask get the source.
                    return asks.get(uid) <= 2 ? new Object[] {503, ""} : new Object[] {200, "{\"source\":\"adnet\"}"};
                }
            }
        });
        try {
            // a later start after one answer long ago: each ask follows 5 seconds after the last
            long now = System.currentTimeMillis();
            // Both the install and the last success are 600000 ms (ten minutes) before now; the 40
            // s wait leaves room for three asks about five seconds apart.
            RuntimeEnvironment.getApplication().getSharedPreferences("installSource", 0).edit()
                    .putBoolean("isFirstRun", false).putInt("requestCount", 1).putBoolean("prevDidFail", true)
                    .putLong("installTS", now - 600000).putLong("lastGAESuccessTs", now - 600000).commit();
            final UnityHelper app = backend.startApp();
            LoopbackBackend.waitUntil(40000, new Callable<Boolean>() {
                public Boolean call() {
                    return "adnet".equals(app.getSharedPreferences("installSource", 0).getString("source", null));
                }
            });
        } finally {
            tracker.stop();
        }
    }

    @Test
    public void afterOneAnswerWithoutASourceTheNextAskWaitsTheRestOfFiveMinutes() throws Exception {
        LoopbackBackend tracker = new LoopbackBackend(80);
        // Every ask gets 200 with an empty JSON object: answered, but with no source.
        tracker.on("/", 200, "{}");
        try {
            // a later start, one second after an answer without a source
            long now = System.currentTimeMillis();
            // With the last success 1 s ago, the next ask is due after 300000 - 1000 = 299000 ms,
            // far beyond the 7 s sleep.
            RuntimeEnvironment.getApplication().getSharedPreferences("installSource", 0).edit()
                    .putBoolean("isFirstRun", false).putInt("requestCount", 1).putBoolean("prevDidFail", false)
                    .putLong("installTS", now - 1000).putLong("lastGAESuccessTs", now - 1000).commit();
            UnityHelper app = backend.startApp();
            // A real sleep rather than looper idling; 7 s is longer than the 5 s spacing the
            // previous test relies on, so an early ask would have time to arrive.
            Thread.sleep(7000);
            // each answered ask counts, in this app's own preferences (other tests' apps may ask too)
            assertEquals(1, app.getSharedPreferences("installSource", 0).getInt("requestCount", 0));
        } finally {
            tracker.stop();
        }
    }
}

/*
 * Starts the app against a local backend and checks the grid. The tests cover the request posted
 * at start, how the reply is stored, the grid button and screen the reply enables, when a new
 * download is due, and how a failing server and a reply flagged with a generated device id are
 * handled. gridReply builds the reply shared with other tests: reporting id "rep-1", timestamp 5,
 * a full-screen page and one button image, all on the local server. GridManager callbacks are set
 * inside the runnable given to startApp, on the app's own activity. The tests wait on those
 * callbacks or on GridManager.isGridLoading because downloads run off the test thread.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.grid.GridSetup;
import com.ixtenix.funnetworks.util.Util;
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
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GridTest {
    private LoopbackBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new LoopbackBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Returns a JSONObject so that callers can add fields, such as "generatedUdid" or the BigQuery
     * settings, before turning it into a string.
     */
    static JSONObject gridReply(LoopbackBackend backend) throws Exception {
        return new JSONObject()
                .put("reportingId", "rep-1")
                .put("grid", new JSONObject()
                        .put("timestamp", 5)
                        .put("fullScreenNewsHtmlUrl", backend.url("/gridpage/grid.html?p=1"))
                        .put("buttons", new JSONArray().put(backend.url("/img/button60.png"))));
    }

    /**
     * Reads one query parameter from a recorded request URI.
     */
    private static String param(String uri, String name) {
        return Uri.parse(uri).getQueryParameter(name);
    }

    @Test
    public void gridCheckAtStartPostsTheGridRequestAndStoresTheReply() throws Exception {
        backend.on("/grid/", 200, gridReply(backend).toString());
        final List<Boolean> readyOnUiThread = new ArrayList<Boolean>();
        final UnityHelper[] app = new UnityHelper[1];
        backend.startApp(new Runnable() {
            @Override
            public void run() {
                // The activity is captured here so the assertions below can reach its grid manager
                // and package name.
                app[0] = backend.controller.get();
                app[0].getGridManager().setOnGridDownloadedCallback(new GridManager.OnGridDownloadedCallback() {
                    @Override
                    public void loadingStarted() {
                    }

                    @Override
                    public void onGridDownloaded(boolean firstInstall, boolean firstAppStart) {
                        // Records whether the callback ran on the main thread; the last assertion
                        // expects that it did.
                        readyOnUiThread.add(Looper.myLooper() == Looper.getMainLooper());
                    }
                });
            }
        });
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !readyOnUiThread.isEmpty();
            }
        });

        // The request goes to /grid/Android/ with the package name as "appname" and a JSON body
        // that has an "iAs" field.
        LoopbackBackend.Request request = backend.requestsTo("/grid/Android/").get(0);
        assertEquals("POST", request.method);
        assertEquals(app[0].getPackageName(), param(request.uri, "appname"));
        assertTrue(new JSONObject(request.body).has("iAs"));
        // The reply is kept in the "jsonResponse" file, and its timestamp 5 and its reporting id
        // are kept in the preferences.
        assertTrue(Util.fileExists(app[0], "jsonResponse"));
        assertEquals(5, Util.getPreferences(app[0]).getLong("gridTs", 0));
        assertEquals("rep-1", Util.getPreferences(app[0]).getString("reportingId", null));
        assertEquals(Boolean.TRUE, readyOnUiThread.get(0));
    }

    @Test
    public void gridButtonOpensTheGridScreenWhoseLinksAndCloseButtonWork() throws Exception {
        backend.on("/grid/", 200, gridReply(backend).toString());
        // The button image path serves the bytes of the app icon, so the grid button gets a
        // drawable once the image is downloaded.
        backend.on("/img/", 200, LoopbackBackend.readAll(
                RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.icon)));
        final UnityHelper app = backend.startApp();
        final ImageView button = (ImageView) app.findViewById(com.ixtenix.unity.R.id.gridButton);
        // The button shows its image only after the download, so a click before that would test
        // nothing.
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return button.getDrawable() != null;
            }
        });
        ViewGroup screen = (ViewGroup) app.findViewById(com.ixtenix.unity.R.id.softViewPlaceholder);

        button.performClick();
        WebView page = (WebView) screen.findViewById(R.id.gridWebView);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(backend.url("/gridpage/grid.html?p=1")));
        // A link with the "o7url" prefix is handled by the page's client: the grid screen is
        // closed and the rest of the link is opened with an ACTION_VIEW intent.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "o7urlhttp://store.example/app"));
        assertEquals(0, screen.getChildCount());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://store.example/app", opened.getDataString());

        // A second click reopens the screen so that its close button can be checked.
        button.performClick();
        android.view.View close = screen.findViewById(R.id.closeGridHtml);
        // Tapping close removes the screen and stores the time the grid was shown.
        LoopbackBackend.tap(close, 1, 1);
        assertEquals(0, screen.getChildCount());
        assertTrue(Util.getPreferences(app).getLong("gridShownTimestamp", 0) > 0);
    }

    @Test
    public void gridIsDownloadedOnlyWhenDue() throws Exception {
        backend.on("/grid/", 200, gridReply(backend).toString());
        final AtomicInteger ready = new AtomicInteger();
        final UnityHelper app = backend.startApp(new Runnable() {
            @Override
            public void run() {
                backend.controller.get().getGridManager().setOnGridReadyCallback(new GridManager.OnGridReadyCallback() {
                    @Override
                    public void onGridReady() {
                        ready.incrementAndGet();
                    }
                });
            }
        });
        final Callable<Boolean> settled = new Callable<Boolean>() {
            public Boolean call() {
                // The test treats two ready callbacks with loading finished as the end of a check
                // that downloads the grid, and only then counts requests.
                return ready.get() >= 2 && !GridManager.isGridLoading();
            }
        };
        LoopbackBackend.waitUntil(settled);
        assertEquals(1, backend.requestsTo("/grid/").size());

        // downloaded just now: not due
        ready.set(0);
        // A check right after a download still reports the grid ready, but sends no new request.
        app.getGridManager().gridCheck(false);
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ready.get() >= 1;
            }
        });
        assertEquals(1, backend.requestsTo("/grid/").size());

        // 25 hours later: due
        Util.getPreferences(app).edit().putLong("lastGridDownload", System.currentTimeMillis() - 25 * 3600 * 1000L)
                .remove("nextGridTs").commit();
        // With the last download set 25 hours back and "nextGridTs" removed, the next check is
        // due, so a second request follows.
        ready.set(0);
        app.getGridManager().gridCheck(false);
        LoopbackBackend.waitUntil(settled);
        assertEquals(2, backend.requestsTo("/grid/").size());
    }

    @Test
    public void aGridThatCannotBeDownloadedEndsLoading() throws Exception {
        // Every grid request fails with a 500 reply.
        backend.on("/grid/", 500, "down");
        backend.startApp();
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // At least four requests with no download still running shows the retries have
                // ended, and loading must then be off.
                return backend.requestsTo("/grid/").size() >= 4 && !GridSetup.isAnyDownloadRunning();
            }
        });
        assertFalse(GridManager.isGridLoading());
    }

    @Test
    public void failedGridRequestFallsBackToApps2AndAGeneratedIdIsReplacedAndRetried() throws Exception {
        final AtomicInteger count = new AtomicInteger();
        backend.on("/grid/", new LoopbackBackend.Answer() {
            @Override
            public Object[] answer(LoopbackBackend.Request request) throws Exception {
                // The first request fails, the reply to the second says the device id was
                // generated, and every later request gets the plain reply.
                switch (count.incrementAndGet()) {
                    case 1:
                        return new Object[] {500, "down"};
                    case 2:
                        return new Object[] {200, gridReply(backend).put("generatedUdid", true).toString()};
                    default:
                        return new Object[] {200, gridReply(backend).toString()};
                }
            }
        });
        final UnityHelper app = backend.startApp();
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return count.get() >= 3 && !GridManager.isGridLoading();
            }
        });

        // After the failed first request, the app uses the apps2 host.
        assertTrue(FunNetworks.isUseApps2(app));
        List<LoopbackBackend.Request> grid = backend.requestsTo("/grid/");
        // The retry after the failure carries the same "did"; after the generatedUdid reply the id
        // changes, and the new id is the one getDeviceId returns.
        assertEquals(param(grid.get(0).uri, "did"), param(grid.get(1).uri, "did"));
        assertNotEquals(param(grid.get(1).uri, "did"), param(grid.get(2).uri, "did"));
        assertEquals(param(grid.get(2).uri, "did"), Util.getDeviceId(app, false));
    }
}

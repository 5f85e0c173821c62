/*
 * Robolectric tests for the full-screen news page. Each test serves a grid reply, a news zip and
 * report and close endpoints from a LoopbackBackend, starts the app against it, and checks what
 * the news helper loads and sends back. startWithNews builds the grid reply around a container
 * sha1, so a test chooses whether the served zip's index matches it. preloadedPage reaches the
 * app's private helper fields by reflection and waits until a page has been loaded.
 * closeByItsButton is shared with the interstitial tests, which use the same close button and
 * placeholder.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtenix.funnetworks.news.SoftHTMLNewsViewHelper;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.UnityHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * The single page each test's zip holds; its SHA-1 hex is the container sha1 that marks a zip
     * as matching.
     */
    private static final byte[] INDEX = "<html><body>news</body></html>".getBytes();

    private LoopbackBackend backend;

    @Before
    public void setUp() throws Exception {
        // A fresh server on a free port for each test, so registered answers and recorded requests
        // don't carry over between tests.
        backend = new LoopbackBackend();
        // not the first session after the install, when news waits
        Util.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("newsFreshInstall", false).commit();
    }

    @After
    public void tearDown() {
        // Destroys the activity the test started, unless it is already destroyed, and then stops
        // the server.
        backend.stop();
    }

    /**
     * A zip with one entry of the given name and content; close finishes the stream, which writes
     * the zip's central directory after the entry.
     */
    static byte[] zip(String name, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    /** Starts the app with news in the grid whose zip, named by containerSha1, holds INDEX. */
    private UnityHelper startWithNews(String containerSha1) throws Exception {
        // The zip's index is INDEX, so passing INDEX's SHA-1 makes the zip match and any other
        // hash makes it fail the check.
        return startWithNews(containerSha1, zip("index.html", INDEX));
    }

    private UnityHelper startWithNews(String containerSha1, byte[] zip) throws Exception {
        // Registered under the sha1 name, where the app is expected to fetch the zip named by
        // newsContainerSha1.
        backend.on("/news/" + containerSha1 + ".zip", 200, zip);
        // The close and report endpoints answer 200 with an empty body, which the handler sends
        // with a response length of -1, meaning no body.
        backend.on("/news/close", 200, "");
        backend.on("/report", 200, "");
        // Starts from the shared grid reply and adds the news block. The ?r=1, ?n=1 and ?c=1
        // markers let the tests check that the app keeps these query strings and appends its own
        // parameters after them.
        JSONObject reply = GridTest.gridReply(backend)
                .put("reportingUrl", backend.url("/report?r=1"))
                .put("newsContainerSha1", containerSha1)
                .put("news", new JSONObject()
                        .put("fullScreenNewsHtmlUrl", backend.url("/news/index.html?n=1"))
                        .put("closeUrl", backend.url("/news/close?c=1"))
                        .put("appId", "com.example.other")
                        .put("timestamp", 7));
        // Registered before the start; startApp points the grid URL prefix at /grid/Android, which
        // this context covers.
        backend.on("/grid/", 200, reply.toString());
        return backend.startApp();
    }

    /**
     * getDeclaredField sees only fields declared by c itself, so c must be the class that declares
     * name.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The news page the start preloaded. */
    private static WebView preloadedPage(UnityHelper app) throws Exception {
        // The news helper is a private field of UnityHelper, and its web view is a private field
        // of that helper; loadedWebView polls until the web view exists and has a last loaded URL.
        return LoopbackBackend.loadedWebView(field(app, UnityHelper.class, "newsViewHelper"),
                SoftHTMLNewsViewHelper.class, "newsWebView");
    }

    /** The close button shows after 2 s; a tap on it takes the page off the screen. */
    static void closeByItsButton(ViewGroup screen) {
        // Advances the main looper's clock by 2 s, so the delayed showing of the close button
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View close = screen.findViewById(R.id.closeNewsHtml);
        assertEquals(View.VISIBLE, close.getVisibility());
        LoopbackBackend.tap(close, 1, 1);
        // Zero children means the whole news layout has left the soft view placeholder, not only
        // the web view.
        assertEquals(0, screen.getChildCount());
    }

    @Test
    public void newsPreloadsTheCheckedZipShowsOnceLoadedAndReportsItsClose() throws Exception {
        // With a matching sha1 the zip is extracted, and the page loads from the local index file.
        final UnityHelper app = startWithNews(Util.getSha1Hex(INDEX));
        WebView page = preloadedPage(app);
        File index = new File(Util.getStorageDir(app), "html/extract/index.html");
        // The local file URL keeps the ?n=1 query from fullScreenNewsHtmlUrl, and the app appends
        // more parameters after an &.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file://" + index + "?n=1&"));
        // reported once the grid has given the reporting URL, and not before
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !backend.requestsTo("/report?r=1&event=zip-load&duration=").isEmpty();
            }
        });
        // requestsTo matches by prefix, so this checks that no report with event new-session
        // reached the reporting URL.
        assertTrue(backend.requestsTo("/report?r=1&event=new-session").isEmpty());

        // Robolectric does not finish page loads itself, so the test calls onPageFinished to mark
        // the page loaded; only then is the page put on screen.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        ViewGroup screen = (ViewGroup) app.findViewById(com.ixtenix.unity.R.id.softViewPlaceholder);
        // The preloaded web view itself becomes the first child of the news placeholder.
        assertEquals(page, ((ViewGroup) screen.findViewById(R.id.newsWebViewPlaceholder)).getChildAt(0));

        closeByItsButton(screen);
        // The app preferences record that the news has been shown.
        assertTrue(Util.getPreferences(app).getBoolean("shown", false));
        // The close report is sent apart from the tap, so the test polls the looper until exactly
        // one request arrives.
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return backend.requestsTo("/news/close").size() == 1;
            }
        });
        // dtClose is appended after the close URL's own query.
        assertTrue(backend.requestsTo("/news/close").get(0).uri.startsWith("/news/close?c=1&dtClose="));
    }

    @Test
    public void newsZipWhoseIndexDoesNotMatchItsSha1IsNotUsed() throws Exception {
        // A sha1 of other content means the extracted index fails the check, so the app falls back
        // to the remote page URL.
        final UnityHelper app = startWithNews(Util.computeHash("other content"));
        WebView page = preloadedPage(app);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(backend.url("/news/index.html?n=1&")));
    }

    @Test
    public void newsZipWithAFolderIsUsed() throws Exception {
        // Built by hand so that extraction meets a directory entry and an empty file entry before
        // index.html; each putNextEntry closes the entry before it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("img/"));
        zip.putNextEntry(new ZipEntry("img/a.png"));
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write(INDEX);
        zip.close();
        UnityHelper app = startWithNews(Util.getSha1Hex(INDEX), bytes.toByteArray());
        File index = new File(Util.getStorageDir(app), "html/extract/index.html");
        assertTrue(shadowOf(preloadedPage(app)).getLastLoadedUrl().startsWith("file://" + index + "?n=1&"));
    }

    @Test
    public void aVideoServerThatIgnoresTheRangeReplacesThePartialVideo() throws Exception {
        // The server answers 200 with the whole video, as one would if it ignored a Range header
        // for the bytes already on disk.
        byte[] video = "the whole video".getBytes();
        String videoUrl = backend.url("/video/v.mp4");
        // The partial file sits where the app keeps video news: under videonews, named by the hash
        // of the video URL.
        final File partial = new File(Util.getStorageDir(RuntimeEnvironment.getApplication()),
                "videonews/" + Util.computeHash(videoUrl) + ".mp4");
        partial.getParentFile().mkdirs();
        // Six bytes are already on disk, so a resumed download would ask for the video from byte 6
        // on; the 200 reply carries all 15 bytes instead.
        Files.write(partial.toPath(), "the wh".getBytes());
        backend.on("/video/", 200, video);
        backend.on("/report", 200, "");
        backend.on("/grid/", 200, GridTest.gridReply(backend).put("news", new JSONObject()
                .put("videoUrl", videoUrl).put("appId", "com.example.other").put("timestamp", 7)).toString());
        backend.startApp();
        // A .sd file next to the video marks the download as done; waiting for it keeps the test
        // from reading the video while it is still being written.
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return new File(partial + ".sd").exists();
            }
        });
        // The file must hold exactly the 15-byte body, not the old 6 bytes followed by it, which
        // would make 21 bytes.
        assertArrayEquals(video, Files.readAllBytes(partial.toPath()));
    }
}

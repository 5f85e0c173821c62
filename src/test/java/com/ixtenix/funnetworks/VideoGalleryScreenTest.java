/*
 * Drives the video gallery soft view inside an app started against LoopbackBackend. show loads the
 * extracted index page into the gallery WebView, play loads the play page for a video id, and
 * event -7 on the EventBus closes the screen. When the gallery data file carries a redirectUrl,
 * show opens that URL in another activity for a result and adds nothing to the screen.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtenix.funnetworks.ui.SoftVideoSharingGalleryView;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.unity.UnityHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryScreenTest {
    private LoopbackBackend backend;
    private UnityHelper app;
    private SoftVideoSharingGalleryView gallery;
    private ViewGroup screen;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh backend and app; the gallery and its placeholder view group come
        // from that app, and tearDown stops the backend.
        backend = new LoopbackBackend();
        app = backend.startApp();
        gallery = app.getSoftViewHandler().getVideoGallery();
        screen = (ViewGroup) app.findViewById(com.ixtenix.unity.R.id.softViewPlaceholder);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void write(File file, String text) throws Exception {
        // Overwrites any existing file with the UTF-8 bytes of the text.
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void galleryShowsTheExtractedPagesPlaysAVideoAndClosesOnMinus7() throws Exception {
        // The extracted pages live in the same directory as the gallery data file.
        File extract = VideoGallery.getDataFile(app).getParentFile();
        write(new File(extract, "index.html"), "<html>gallery</html>");

        gallery.show();
        WebView page = (WebView) screen.findViewById(R.id.videoGalleryWebView);
        assertEquals(View.VISIBLE, screen.getVisibility());
        // The page is loaded as a file URL with a query that starts with lc=, so only the prefix
        // is compared.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file://" + new File(extract, "index.html") + "?lc="));

        gallery.play("v42");
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file://" + new File(extract, "play.html") + "?lc="));
        // The video id is passed as the last query parameter, v.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("&v=v42"));

        EventBus.getInstance().fireEvent(-7);
        assertFalse(gallery.isShown());
        // Closing removes the gallery view from the placeholder and hides the placeholder itself.
        assertEquals(0, screen.getChildCount());
        assertEquals(View.GONE, screen.getVisibility());
    }

    @Test
    public void anOutsideRedirectInTheGalleryDataOpensOutsideTheAppForAResult() throws Exception {
        write(VideoGallery.getDataFile(app), "{\"redirectUrl\":\"http://videos.example/channel\",\"videos\":[]}");

        gallery.show();
        // Nothing is added to the placeholder when the data redirects.
        assertEquals(0, screen.getChildCount());
        ShadowActivity.IntentForResult opened = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, opened.intent.getAction());
        assertEquals("http://videos.example/channel", opened.intent.getDataString());
        // The redirect is started for a result with the gallery's external request code.
        assertEquals(SoftVideoSharingGalleryView.REQUEST_CODE_EXTERNAL_YOUTUBE, opened.requestCode);
    }
}

/*
 * Tests how the video gallery's HTML bundle and data file are kept up to date. A grid reply from
 * LoopbackBackend names a zip URL whose file name is the SHA-1 hex of the zip bytes. After the app
 * starts, the zip is downloaded once and extracted, and the extracted name is recorded in
 * preferences. Whether the data file counts as fresh depends on the videoGalleryTs timestamp,
 * which a failed fetch leaves untouched.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.UnityHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryTest {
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
    public void gridDownloadFetchesTheGalleryZipNamedByItsSha1ExtractsItAndKeepsAFreshDataFile() throws Exception {
        // Builds a two-page zip in memory, holding index.html and play.html, as the bundle the
        // backend serves.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String name : new String[] {"index.html", "play.html"}) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(("<html>" + name + "</html>").getBytes());
            zip.closeEntry();
        }
        zip.close();
        // The name the grid gives and the name recorded after extraction are both this SHA-1 hex
        // plus .zip.
        final String zipName = Util.getSha1Hex(bytes.toByteArray()) + ".zip";
        backend.on("/vg/", 200, bytes.toByteArray());
        backend.on("/grid/", 200, GridTest.gridReply(backend)
                .put("videoGalleryHtmlUrl", backend.url("/vg/" + zipName)).toString());

        UnityHelper app = backend.startApp();
        // The download runs off the test thread, so the test polls until the recorded zip name
        // matches.
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return zipName.equals(Util.getPreferences(app).getString("videoGalleryLastExtractedZip", null));
            }
        });

        File extract = new File(Util.getStorageDir(app), "vghtml/extract");
        assertTrue(new File(extract, "index.html").exists());
        assertTrue(new File(extract, "play.html").exists());
        // Extraction also leaves a .nomedia file beside the pages.
        assertTrue(new File(extract, ".nomedia").exists());
        assertEquals(1, backend.requestsTo("/vg/").size());

        // a data file younger than its maximum age is used without a download
        File data = VideoGallery.getDataFile(app);
        // The data file is data.json inside the extract directory.
        assertEquals(new File(extract, "data.json"), data);
        FileOutputStream out = new FileOutputStream(data);
        out.write("{\"videos\":[]}".getBytes());
        out.close();
        Util.getPreferences(app).edit().putLong("videoGalleryTs", System.currentTimeMillis()).commit();
        assertTrue(new VideoGallery(app).fetchData(false));
    }

    @Test
    public void aFailedDataFetchIsNotStampedAsDone() throws Exception {
        UnityHelper app = backend.startApp();
        File data = VideoGallery.getDataFile(app);
        data.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(data);
        out.write("{\"videos\":[]}".getBytes());
        out.close();
        // A timestamp of 1 ms after the epoch makes the stored data stale, so a fetch is
        // attempted.
        Util.getPreferences(app).edit().putLong("videoGalleryTs", 1).commit();

        // the gallery's fixed host is not known here, so the fetch fails
        assertFalse(VideoGallery.fetchDataJson(app, false));
        // After the failure the timestamp is still 1, so the data stays stale for the next try.
        assertEquals(1, Util.getPreferences(app).getLong("videoGalleryTs", 0));

        // with downloads skipped the stored file is only checked, and nothing is fetched
        assertTrue(new VideoGallery(app).fetchData(true));
    }
}

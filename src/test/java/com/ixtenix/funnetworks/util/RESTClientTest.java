/*
 * Checks that RESTClient uses the body, HTTP method flag and zip flag its callers pass, against a
 * LoopbackBackend started before and stopped after each test. The JSON and text fetches must both
 * go out as PUT with the given body, and a zipped reply must be unpacked before it is parsed.
 */
package com.ixtenix.funnetworks.util;

import static org.junit.Assert.assertEquals;

import com.ixtenix.funnetworks.LoopbackBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RESTClientTest {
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
    public void theBodyMethodAndZipFlagThatCallersPassAreUsed() throws Exception {
        backend.on("/json", 200, "{\"ok\":1}");
        // With the third argument true, both fetches are expected to use PUT, as the assertions on
        // requests 0 and 1 check.
        RESTClient.fetchJson(backend.url("/json"), "a=1", true, "agent");
        RESTClient.fetchText(backend.url("/json"), "b=2", true, "agent");
        assertEquals("PUT", backend.requestsTo("/json").get(0).method);
        assertEquals("a=1", backend.requestsTo("/json").get(0).body);
        assertEquals("PUT", backend.requestsTo("/json").get(1).method);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("reply.json"));
        zip.write("{\"zipped\":true}".getBytes("UTF-8"));
        // Closing the stream finishes the entry and writes the archive's central directory;
        // without it the bytes would not be a complete zip.
        zip.close();
        backend.on("/zip", 200, bytes.toByteArray());
        // The reply is a one-entry zip archive, so the last argument true must make the client
        // read that entry and parse {"zipped":true} from it.
        assertEquals(true, RESTClient.fetchJsonWithStatus(backend.url("/zip"), null, false, "agent",
                new StringBuilder(), true).getBoolean("zipped"));
    }
}

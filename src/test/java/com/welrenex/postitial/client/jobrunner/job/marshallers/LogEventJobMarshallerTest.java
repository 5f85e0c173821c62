/*
 * Tests the JSON stored for logged ad events: LogEventJobMarshaller writes a job with restore and
 * reads it back with convert. For each job kind the round trip must keep class, time and sequence,
 * and writing the copy must give JSON equal to the first write. Further checks cover the
 * UpdateConfigsJob marshaller, ListConverter's comma-separated bytes, refusal of stored text that
 * is not a job, and TerminationTypeMarshaller reading a record that lacks newer fields.
 */
package com.welrenex.postitial.client.jobrunner.job.marshallers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welrenex.data.pojos.TerminationType;
import com.welrenex.postitial.client.jobrunner.job.LogClickedJob;
import com.welrenex.postitial.client.jobrunner.job.LogEventJob;
import com.welrenex.postitial.client.jobrunner.job.LogImpressionJob;
import com.welrenex.postitial.client.jobrunner.job.LogRequestedJob;
import com.welrenex.postitial.client.jobrunner.job.LogRetrievedJob;
import com.welrenex.postitial.client.jobrunner.job.LogSuitableJob;
import com.welrenex.postitial.client.jobrunner.job.LogTimeoutJob;
import com.welrenex.postitial.client.jobrunner.job.UpdateConfigsJob;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

import llc.ufwa.data.exception.ResourceException;

import org.json2.JSONObject;
import org.junit.Test;

public class LogEventJobMarshallerTest {

    /**
     * One TerminationType is shared by the jobs; its priority list (4, 1) is checked later in
     * written form.
     */
    private final TerminationType type = new TerminationType(1, 2, "DEFAULT_SCHEMA=x", 3, 60, Arrays.asList(4, 1), 5, 80, 40, true);

    @Test
    public void eachJobIsWrittenAndReadBackEqual() throws Exception {
        LogEventJobMarshaller marshaller = new LogEventJobMarshaller();
        LogEventJob[] jobs = {
            new LogImpressionJob(type, 21, 1000L, 11, 2, 3, "cv", ""),
            new LogRequestedJob(1001L, 12, 22),
            new LogRetrievedJob(type, 1002L, 13, 2, 3, "cv", ""),
            new LogSuitableJob(23, 1003L, 14, Arrays.asList(3, 1, 2)),
            new LogTimeoutJob(type, 1004L, 15, 2, 3, "cv"),
            new LogClickedJob(type, 24, 1005L, 16, 2, 3, "cv"),
        };
        for (LogEventJob job : jobs) {
            String json = marshaller.restore(job);
            LogEventJob back = marshaller.convert(json);
            assertEquals(job.getClass(), back.getClass());
            assertEquals(job.getTime(), back.getTime());
            assertEquals(job.getSequence(), back.getSequence());
            // similar compares JSON content without regard to key order; the written text is the
            // failure message.
            assertTrue(json, new JSONObject(json).similar(new JSONObject(marshaller.restore(back))));
        }
        // The last job in the array is the LogClickedJob.
        JSONObject clicked = new JSONObject(marshaller.restore(jobs[5]));
        assertEquals("CLICKED", clicked.getString("event-type"));
        assertEquals("DEFAULT_SCHEMA=x", clicked.getJSONObject("event").getJSONObject("terminationType").getString("partnerAdSourceAccountId"));
        // The priority list is written as one comma-joined string, so (4, 1) becomes "4,1".
        assertEquals("4,1", clicked.getJSONObject("event").getJSONObject("terminationType").getString("adTypePriority"));

        UpdateConfigsJobMarshaller update = new UpdateConfigsJobMarshaller();
        assertNotNull(update.convert(update.restore(new UpdateConfigsJob())));

        ListConverter list = new ListConverter();
        // convert turns the list into the bytes "7,8,9" and restore reads them back; an empty list
        // round-trips to an empty list.
        assertArrayEquals("7,8,9".getBytes(), list.convert(new LinkedList<Long>(Arrays.asList(7L, 8L, 9L))));
        assertEquals(Arrays.asList(7L, 8L, 9L), list.restore("7,8,9".getBytes()));
        assertEquals(Collections.emptyList(), list.restore(list.convert(new LinkedList<Long>())));
    }

    @Test
    public void storedTextThatIsNotAJobIsRefused() {
        LogEventJobMarshaller marshaller = new LogEventJobMarshaller();
        // Both text that is not JSON and a REQUESTED event holding only a sequence must be refused
        // with ResourceException.
        for (String stored : Arrays.asList("not json", "{\"event-type\":\"REQUESTED\",\"event\":{\"sequence\":1}}")) {
            try {
                marshaller.convert(stored);
                fail("read " + stored);
            } catch (ResourceException expected) {
                // refused
            }
        }
    }

    @Test
    public void terminationTypeReadsOlderRecordsAndSkipsBadPriorities() throws Exception {
        // The record has no firstPercentage or subsequentPercentage fields.
        TerminationType read = new TerminationTypeMarshaller().convert("{\"sourceTypeID\":1,\"partnerAdSourceId\":2,"
                + "\"partnerAdSourceAccountId\":\"acc\",\"priority\":3,\"refreshInterval\":60,\"adTypePriority\":\"1,x,3\","
                + "\"triggerID\":5,\"kitkatRMEnable\":false}");
        // "x" is not a number, so it is skipped and "1,x,3" reads as [1, 3].
        assertEquals(Arrays.asList(1, 3), read.getAdTypePriority());
        // Missing percentages read as 100.
        assertEquals(100, read.getFirstPercentage());
        assertEquals(100, read.getSubsequentPercentage());
    }
}

/*
 * Represents one analytics event as a JSON string plus an optional sequence number that storage
 * assigns later. The nested Builder collects named parameters, starting with gid and eid, then
 * build adds connectivity, Jelly Bean, rewarded-push, time and time-zone fields and serializes
 * them. getGid parses the stored JSON again on each call.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Util;

import java.util.SimpleTimeZone;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class BigQueryEvent {

    public String data;
    public Long sequenceNumber;

    public BigQueryEvent(String data) {
        this.data = data;
    }

    public BigQueryEvent(Long sequenceNumber, String data) {
        this.sequenceNumber = sequenceNumber;
        this.data = data;
    }

    /**
     * Malformed data or a missing gid key surfaces as an unchecked RuntimeException wrapping the
     * JSONException.
     */
    public final String getGid() {
        try {
            return (new JSONObject(data)).getString("gid");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "BigQueryEvent [ sequenceNumber = " + sequenceNumber + ", data = '" + data + "' ]";
    }

    /**
     * The builder keeps one JSONObject for its whole life, so build stamps fresh device fields
     * onto the same object each time it is called.
     */
    public static class Builder {

        private static final String TAG = "BigQueryEvent.Builder";

        private static final String REWARDED_PUSH_REQUEST = "rewardedPushRequest";

        private JSONObject params;

        public Builder(String gid, String eid) {
            Assert.assertNotNull(gid);
            Assert.assertNotNull(eid);

            params = new JSONObject();

            addParam("gid", gid);
            addParam("eid", eid);
        }

        public final BigQueryEvent build(Context context) {
            SharedPreferences prefs = Util.getPreferences(context);

            // Encodes connectivity as 0 offline, 1 online but not on Wi-Fi, 2 on Wi-Fi.
            int wifi;
            if (!Util.isOnline(context))
                wifi = 0;
            else if (!Util.isOnWifi(context))
                wifi = 1;
            else
                wifi = 2;

            boolean jb = Util.isJellyBean();
            boolean rp = false;
            // The preference is stored as a string, so only the exact text "true" sets the flag;
            // anything else, or a missing key, gives false.
            String rpStr = prefs.getString(REWARDED_PUSH_REQUEST, "false");
            if ("true".equals(rpStr)) {
                rp = true;
            }

            long rts = System.currentTimeMillis();
            // The raw offset ignores daylight saving; for a zone at UTC+1 it is 3,600,000 ms all
            // year.
            int rtzo = SimpleTimeZone.getDefault().getRawOffset();

            try {
                params.put("wifi", wifi);
                params.put("jb", jb);
                params.put("rp", rp);
                params.put("rts", rts);
                params.put("rtzo", rtzo);

            } catch (JSONException e) {
                e.getMessage();
                throw new RuntimeException(e);
            }
            return new BigQueryEvent(params.toString());
        }

        /**
         * Returns this for chaining; a repeated name replaces the earlier value, and build
         * overwrites wifi, jb, rp, rts and rtzo.
         */
        public Builder addParam(String name, Object value) {
            Assert.assertNotNull("BQ event param must not null!", name);
            Assert.assertFalse("BQ event param must not be empty!", name.trim().isEmpty());

            try {
                params.put(name, value);
            } catch (JSONException e) {
                new StringBuilder().append("Can't put param: '").append(name)
                    .append("' with value: ").append(value);
                throw new RuntimeException(e);
            }

            return this;
        }
    }
}

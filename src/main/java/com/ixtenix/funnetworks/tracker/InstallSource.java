/*
 * Fetches the app's install attribution from a remote endpoint: source, precise source, medium and
 * campaign name. It caches the values in a private SharedPreferences file, so later calls to
 * execute answer the callback at once from the cache. When nothing is cached and checking is still
 * on, execute records an install time and starts a worker thread that waits, then calls
 * requestSource until it succeeds, the stop flag is cleared or delay returns -1. The preferences
 * file is the shared state: executeRequest writes the failure flag, last-success time and stop
 * flag from each HTTP status, requestSource stores the fields and a request count, and delay reads
 * them all to pick the next wait.
 */
package com.ixtenix.funnetworks.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallSource {

    /**
     * Called on the caller's thread when values are already cached, or on the worker thread once a
     * response yields a non-empty source; fields missing from the stored values arrive as empty
     * strings.
     */
    public interface OnSourceRetrievedCallback {
        void onSourceRetrieved(String source, String preciseSource, String medium, String campaignName);
    }

    /** Single shared preferences file to store values in. */
    private static final String PREFS_INSTALL_SOURCE = "installSource";
    /** Preferences key storing timestamp of app installation. */
    private static final String PREFS_INSTALL_TS_KEY = "installTS";
    /** Preferences key storing boolean indicating whether this was first run or not. */
    private static final String PREFS_IS_FIRST_RUN_KEY = "isFirstRun";
    /** Preferences key storing the number of answered source requests so far. */
    private static final String PREFS_REQUEST_COUNT_KEY = "requestCount";
    /** Preferences key storing boolean indicating whether attempt failed or not. */
    private static final String PREFS_PREV_DID_FAIL_KEY = "prevDidFail";
    /** Preferences key storing timestamp of last GAE 2xx response. */
    private static final String PREFS_LAST_GAE_SUCCESS_KEY = "lastGAESuccessTs";
    /** Preferences key storing boolean indicating whether we should keep checking. */
    private static final String PREFS_CHECK_FOR_SOURCE = "checkForSource";

    /**
     * Base endpoint; buildSourceUrl appends the query string to it.
     */
    private static final String URL = "http://tracker.example/rest/talkingFriends/v1/trackers/sources";

    /**
     * Used for both the connection and socket timeouts; the longer value applies whenever
     * FunNetworks.getDevelFile() exists.
     */
    public static final int TIMEOUT = 10 * 1000; // in milliseconds
    public static final int TIMEOUT_DEV = 60 * 1000; // in milliseconds

    public static final String GZIP = "gzip";
    public static final String UTF8 = "UTF-8";
    public static final int BUFFER_SIZE = 4096;

    /**
     * A stored empty "source" counts the same as none, so only a non-empty value stops further
     * requests.
     */
    private static boolean hasSource(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE);
        return !prefs.getString("source", "").equals("");
    }

    /**
     * With no cached source and checking turned off, the callback is never called; otherwise it
     * runs either synchronously or later from the worker thread.
     */
    public static void execute(Context context, final OnSourceRetrievedCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE);
        if (hasSource(context)) {
            callback.onSourceRetrieved(prefs.getString("source", ""), prefs.getString("preciseSource", ""), prefs.getString("medium", ""), prefs.getString("campaignName", ""));
        } else {
            if (prefs.getBoolean(PREFS_CHECK_FOR_SOURCE, true)) {
                // The install time is written only once, because the stop windows in delay and
                // executeRequest are measured from it and overwriting it would restart them.
                if (prefs.getLong(PREFS_INSTALL_TS_KEY, 0) == 0) {
                    long ts = System.currentTimeMillis();
                    prefs.edit().putLong(PREFS_INSTALL_TS_KEY, ts).commit();
                }
                final Context fContext = context;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // initial delay
                        int initialDelay = (int) delay(fContext);
                        // The first wait comes from the same schedule as the retries, so a -1 here
                        // ends checking before any request is made.
                        if (initialDelay != -1) {
                            try {
                                // Delays are in seconds; an interrupt is only logged and the
                                // attempt proceeds.
                                Thread.sleep(initialDelay * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // continuous attempts
                            for (int i = 0; fContext.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE).getBoolean(PREFS_CHECK_FOR_SOURCE, true) && !requestSource(fContext, callback); i++) {
                                int retryDelay = (int) delay(fContext);
                                if (retryDelay == -1) {
                                    return; // no more tries
                                }
                                try {
                                    Thread.sleep(retryDelay * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Returns true only when a non-empty source is stored after the response; any exception,
     * including a network error or a body that is not JSON, is logged and yields false.
     */
    private static boolean requestSource(Context context, InstallSource.OnSourceRetrievedCallback onSourceRetrievedCallback) {
        boolean result = false;
        try {
            String sourceUrl = buildSourceUrl(context);
            String sResponse = readResponseBody(context, sourceUrl, null, false, FunNetworks.getUserAgent(), new StringBuilder(), false, null);
            JSONObject sJson = new JSONObject(sResponse);

            SharedPreferences prefs = context.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // Each field present in the response overwrites the stored value and each absent one
            // is removed, so a response without "source" clears a source stored earlier.
            copySourceField(prefs, prefsEditor, sJson, "source");
            copySourceField(prefs, prefsEditor, sJson, "preciseSource");
            copySourceField(prefs, prefsEditor, sJson, "campaignName");
            copySourceField(prefs, prefsEditor, sJson, "conversionTimestamp");
            copySourceField(prefs, prefsEditor, sJson, "medium");
            // The count rises for every parsed response, with or without a source; delay treats a
            // count of exactly 1 specially.
            int count = prefs.getInt(PREFS_REQUEST_COUNT_KEY, 0);
            prefsEditor.putInt(PREFS_REQUEST_COUNT_KEY, count + 1);
            prefsEditor.commit();
            // commit has already written the values, so this check and the reads below see the
            // fields just stored.
            if (hasSource(context)) {
                onSourceRetrievedCallback.onSourceRetrieved(prefs.getString("source", ""), prefs.getString("preciseSource", ""), prefs.getString("medium", ""), prefs.getString("campaignName", ""));
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds URL + "/?uid=<device id>&appId=<package name>", adds "&adid=<id>" when an advertising
     * ID is available, then passes the result through FunNetworks.adjustUrlForContext.
     */
    private static String buildSourceUrl(Context context) {
        StringBuilder builder = new StringBuilder(URL);
        builder.append("/?");

        String uid = Util.getDeviceId(context, true);
        builder.append("uid=" + uid);
        builder.append("&appId=" + context.getPackageName());

        // adid, optional
        AdvertisingIdClient.Info adInfo = null;
        try {
            // This Play services lookup blocks, which is acceptable here because it runs on the
            // worker thread; any of the three failures leaves adInfo null and the parameter is
            // simply omitted.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {

        } catch (GooglePlayServicesNotAvailableException e) {

        } catch (GooglePlayServicesRepairableException e) {
        }
        if (adInfo != null) {
            builder.append("&adid=" + adInfo.getId());
        }

        return FunNetworks.adjustUrlForContext(builder.toString(), context);
    }

    /** Returns the delay before the next attempt in seconds, or -1 to stop checking. */
    private static long delay(Context context) {
        // The 20-second default stands whenever no branch below changes it.
        long retVal = 20;
        // load prefs
        SharedPreferences prefs = context.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE);
        long installTS = prefs.getLong(PREFS_INSTALL_TS_KEY, 0);
        // The first-run flag is persisted as false on the first call, so only the very first delay
        // ever computed takes the first-run branch.
        boolean isFirstRun = prefs.getBoolean(PREFS_IS_FIRST_RUN_KEY, true);
        if (isFirstRun) {
            prefs.edit().putBoolean(PREFS_IS_FIRST_RUN_KEY, false).commit();
        }
        int requestCount = prefs.getInt(PREFS_REQUEST_COUNT_KEY, 0);
        // This defaults to true until a 2xx response has been seen, so before any answer the
        // first-run branch keeps the 20-second default.
        boolean prevDidFail = prefs.getBoolean(PREFS_PREV_DID_FAIL_KEY, true);

        // determine delay:
        // 1. first run
        if (isFirstRun) {
            // previous request did not fail: check again in 2 min, otherwise in 20 sec
            if (requestCount != 1 && !prevDidFail) {
                retVal = 2 * 60;
            }
        }
        // 2. not first run
        else {
            // A. exactly one answered request so far: wait for the rest of
            // 5 minutes, otherwise 5 seconds
            if (requestCount == 1) {
                long lastGAESuccessTS = context.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE).getLong(PREFS_LAST_GAE_SUCCESS_KEY, 0);
                // Example: the last success was 100 s ago, so timeOffset is 100 and the wait is
                // 200 s, placing the next attempt 5 minutes after that success; with no recorded
                // success the offset is 0 and the wait is 300 s.
                long timeOffset = lastGAESuccessTS == 0 ? 0 : (System.currentTimeMillis() - lastGAESuccessTS) / 1000;
                if (timeOffset < 300) {
                    retVal = 5 * 60 - timeOffset;
                } else {
                    retVal = 5;
                }
            }
            // B. previous call did not fail: stop once 4 hours have passed
            // since install, otherwise check again in 10 minutes
            else if (!prevDidFail) {
                // An install time of 0 never triggers this stop, and -1 makes the worker return.
                if (installTS != 0 && System.currentTimeMillis() - installTS > 4 * 60 * 60 * 1000) {
                    retVal = -1;
                } else {
                    retVal = 10 * 60;
                }
            }
        }
        // When it is not the first run, the count is not 1 and the last call failed, the 20-second
        // default applies, so failing attempts repeat every 20 s until executeRequest clears the
        // stop flag.
        return retVal;
    }

    private static void copySourceField(SharedPreferences prefs, SharedPreferences.Editor editor, JSONObject sJson, String name) {
        // The key is removed only if it exists, so an absent field leaves the preferences
        // unchanged when nothing was stored.
        if (!putSourceField(editor, sJson, name)) {
            if (prefs.contains(name))
                editor.remove(name);
        }
    }

    /**
     * Returns true only when the key exists and getString succeeds; a failed conversion is logged
     * and leaves the editor untouched.
     */
    private static boolean putSourceField(SharedPreferences.Editor editor, JSONObject sJsonObject, String name) {
        boolean result = false;
        if (sJsonObject.has(name)) {
            try {
                String val = sJsonObject.getString(name);
                editor.putString(name, val);
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null when the response has no entity; otherwise it decodes gzip by the
     * Content-Encoding header, concatenates every zip entry when zipResponse is set, and decodes
     * the bytes as UTF-8.
     */
    private static String readResponseBody(Context context, String url, String content, boolean isPut, String userAgent,
            StringBuilder logResult, boolean zipResponse, Map<String, String> headers) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);

        try {
            byte[] buf = new byte[BUFFER_SIZE];
            HttpResponse response = executeRequest(context, url, content, isPut, userAgent, logResult, headers);

            if (response.getEntity() == null) {
                return null;
            }
            InputStream is = response.getEntity().getContent();

            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // Gzip decoding wraps the raw stream first, so a gzip-encoded zip archive is unpacked
            // in both layers.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase(GZIP)) {
                is = new GZIPInputStream(is);
            }

            BufferedInputStream bis = new BufferedInputStream(is, BUFFER_SIZE);

            if (zipResponse) {
                int byte_;
                ZipInputStream zis = new ZipInputStream(bis);

                try {
                    // All entries are appended into one buffer with no separator between them.
                    while (zis.getNextEntry() != null) {
                        // read compressed file
                        while ((byte_ = zis.read(buf)) != -1) {
                            baos.write(buf, 0, byte_);
                        }
                    }
                } finally {
                    zis.close();
                }
            } else {
                // read not compressed file
                int byte_;

                try {
                    while ((byte_ = bis.read(buf)) != -1) {
                        baos.write(buf, 0, byte_);
                    }
                } finally {
                    bis.close();
                }
            }
        } finally {
            baos.close();
        }

        // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable after the
        // finally block.
        return baos.toString(UTF8);
    }

    /**
     * Builds a new DefaultHttpClient for each call with redirects off, so a 3xx reply is returned
     * as is and handled like any other non-2xx status.
     */
    private static HttpResponse executeRequest(Context context, String url, String content, boolean isPut,
            String userAgent, StringBuilder logResult, Map<String, String> headers) throws Exception {

        HttpUriRequest req;

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpClientParams.setRedirecting(httpParameters, false);
        HttpConnectionParams.setConnectionTimeout(httpParameters, !FunNetworks.getDevelFile().exists() ? TIMEOUT : TIMEOUT_DEV);
        HttpConnectionParams.setSoTimeout(httpParameters, FunNetworks.getDevelFile().exists() ? TIMEOUT_DEV : TIMEOUT);

        // Set the default socket timeout (SO_TIMEOUT) // in milliseconds which is the timeout for waiting for data.

        HttpClient client = new DefaultHttpClient(httpParameters);

        // Null content means a GET; otherwise the body is sent as UTF-8 with POST or PUT, chosen
        // by isPut.
        if (content == null) {
            req = new HttpGet(url);
        } else {
            StringEntity se = new StringEntity(content, UTF8);
            if (!isPut) {
                req = new HttpPost(url);
                ((HttpPost) req).setEntity(se);
            } else {
                req = new HttpPut(url);
                ((HttpPut) req).setEntity(se);
            }

            if (url.contains(".jsp")) {
                req.setHeader("Content-Type", "application/x-www-form-urlencoded");
            }
        }
        // The User-Agent gets " gzip" appended, and gzip is also advertised as an accepted
        // encoding.
        req.setHeader("User-Agent", userAgent + " " + GZIP);
        req.setHeader("Accept-Encoding", GZIP);

        // Caller headers are set last, so they replace defaults with the same name.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                req.setHeader(entry.getKey(), entry.getValue());
            }
        }

        HttpResponse response;
        try {
            response = client.execute(req);

            StatusLine statusLine = response.getStatusLine();
            // logResult collects status lines or exceptions, separated by semicolons, across calls
            // that share the builder.
            if (logResult.length() != 0) {
                logResult.append(';');
            }
            logResult.append(statusLine.toString());
            final int conversionTimeframe = 24 * 60 * 60 * 1000; // in ms
            SharedPreferences prefs = context.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE);
            long installTS = prefs.getLong(PREFS_INSTALL_TS_KEY, 0);
            long timoutTimeframe = conversionTimeframe;
            // Example: a 2xx clears the failure flag, saves the success time and allows 2 days; a
            // 410 clears the stop flag at once with a 1-day window; any other status sets the
            // failure flag and allows 4 days.
            if (statusLine.getStatusCode() > 199 && statusLine.getStatusCode() < 300) {
                // GAE replied
                prefs.edit().putBoolean(PREFS_PREV_DID_FAIL_KEY, false).commit();
                // save TS of successful ping
                context.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE).edit().putLong(PREFS_LAST_GAE_SUCCESS_KEY, System.currentTimeMillis()).commit();
                // stop checking after 2 days if request failed to get source
                timoutTimeframe = conversionTimeframe * 2;
            } else if (statusLine.getStatusCode() == 410) {
                prefs.edit().putBoolean(PREFS_CHECK_FOR_SOURCE, false).commit();
            } else {
                prefs.edit().putBoolean(PREFS_PREV_DID_FAIL_KEY, true).commit();
                // stop checking after 4 days of failed requests
                timoutTimeframe = conversionTimeframe * 4;
            }

            // stop checking after timoutTimeframe has passed since install
            if (System.currentTimeMillis() - installTS > timoutTimeframe) {
                // An install time of 0 puts the elapsed time far past any window, so checking
                // stops at once in that case.
                prefs.edit().putBoolean(PREFS_CHECK_FOR_SOURCE, false).commit();
            }
        } catch (Exception e) {
            if (logResult.length() != 0) {
                logResult.append(';');
            }
            logResult.append(e + "");

            // Rethrowing lets requestSource turn this into false; the preferences flags are left
            // unchanged when the request throws.
            throw e;
        }

        return response;
    }
}

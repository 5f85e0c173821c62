/*
 * Runs server-to-server ad JavaScript in an off-screen WebView and gives it a Java bridge
 * registered as "o7s2s". execJS builds the view on the main thread, attaches a JSInterface and
 * loads the script. The script then reads device, app and ad settings through the bridge and sends
 * HTTP GET or POST requests. Each request runs on the interface's own background thread, queues
 * its status, headers and body in a shared FIFO, then calls a named JS function on the main
 * thread, which drains the queue with getResult. finish later destroys the view and stops that
 * thread.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtenix.funnetworks.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import o7.org.nexage.sourcekit.mraid.internal.MRAIDHtmlProcessor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Holds only static state: a main-thread handler shared by every interface, a set of pinned
 * interfaces, and a one-thread executor that serialises changes to that set.
 */
public class S2SProtocol
{
    /****************************
     **
     ** Constants
     **
     ****************************/

    // Maintain a version number for the S2S API
    //
    private static final int S2S_VERSION = 20;

    /****************************
     **
     ** Worker threads
     **
     ****************************/

    private static Handler handler = new Handler(Looper.getMainLooper());

    // Keeps references to pinned interfaces
    //
    private static Set<JSInterface> jsInterfaces = new HashSet<JSInterface>();

    /**
     * A single worker means pin and unpin tasks run one at a time in submission order, so the
     * plain HashSet is never modified by two threads at once.
     */
    private static ExecutorService tpool = Executors.newFixedThreadPool(1);

    /**
     * Adds the interface to the static set so a strong reference keeps it alive until
     * unpinJSInterface runs. The add happens later on the executor thread, not before this method
     * returns.
     */
    public static void pinJSInterface(final JSInterface jsInterface)
    {
        tpool.execute(new Runnable() {
            @Override
            public void run()
            {
                jsInterfaces.add(jsInterface);
                new StringBuilder("pin jsInterface ").append(jsInterface);
                new StringBuilder("+ jsInterfaces = ").append(jsInterfaces);
            }
        });
    }
    
    /**
     * Drops the strong reference taken by pinJSInterface. Because both calls go through the same
     * single-thread executor, an unpin submitted after a pin always runs after it.
     */
    public static void unpinJSInterface(final JSInterface jsInterface)
    {
        tpool.execute(new Runnable() {
            @Override
            public void run()
            {
                jsInterfaces.remove(jsInterface);
                new StringBuilder("unpin jsInterface ").append(jsInterface);
                new StringBuilder("- jsInterfaces = ").append(jsInterfaces);
            }
        });
    }

    /****************************
     **
     ** JavaScript interface class
     **
     ****************************/

    public abstract static class JSInterface
    {
        /**
         * FIFO of strings handed to JavaScript through getResult. The get and post workers fill it
         * on qhandler's thread and the bridge drains it from the JavaScript side, so every access
         * is synchronized on the queue itself.
         */
        private Queue<String> results = new LinkedList<String>();

        // Telephony getters that may be queried from JavaScript
        //
        private static final Set<String> TELEPHONY_CALLS = new HashSet<String>(Arrays.asList(
                "getNetworkOperator", "getNetworkOperatorName", "getNetworkCountryIso",
                "getSimOperator", "getSimOperatorName", "getSimCountryIso", "getNetworkType",
                "getPhoneType", "getSimState", "getDataState", "getDataActivity",
                "isNetworkRoaming"));

        /**
         * Set by setup, which must run before any request or callback, because the workers and
         * exec call loadUrl on it.
         */
        protected WebView wv;

        /**
         * Supplies the ad and screen dimensions and the DPI that the size getters pass straight
         * through to JavaScript.
         */
        private JSCallback adProvider;

        /**
         * Main-thread handler, used for every WebView call, since the workers and the bridge run
         * on other threads.
         */
        protected Handler handler;
        private HandlerThread handlerThread;

        /**
         * Handler for this interface's own background thread. get and post queue their network
         * work here, so requests from one interface run one after another, never in parallel.
         */
        public Handler qhandler;

        /**
         * Starts as the WebView's default user agent in setup. JavaScript can replace it with
         * setUserAgent, and every later request sends the current value.
         */
        protected String userAgent;

        /**
         * Starts a dedicated HandlerThread for each instance, named with the hash code. The thread
         * lives until finish quits it, so an interface that is never finished keeps its thread
         * running.
         */
        public JSInterface(JSCallback adProvider)
        {
            this.adProvider = adProvider;
            this.handler = S2SProtocol.handler;

            handlerThread = new HandlerThread("s2sq-" + hashCode());
            handlerThread.start();
            qhandler = new Handler(handlerThread.getLooper());
        }

        public JSInterface setup(WebView wv)
        {
            this.wv = wv;
            // Captures the WebView's default user agent so outgoing HTTP requests look like the
            // view's own traffic unless JavaScript overrides it.
            userAgent = wv.getSettings().getUserAgentString();

            return this;
        }
        
        /**
         * Hook that finish calls once the view and thread are torn down; subclasses override it to
         * release their own resources.
         */
        protected void destroy() { }

        /**
         * Schedules teardown on the main thread 3000 ms later, not right away. Pending loadUrl
         * callbacks and in-flight bridge calls get that time to complete before the view is
         * destroyed.
         */
        @JavascriptInterface
        public void finish()
        {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run()
                {
                    // Teardown only runs while the background thread is still alive, so a later
                    // call after the thread has ended does not destroy the view or call destroy()
                    // again.
                    if (handlerThread.isAlive())
                    {
                        new StringBuilder("destroy = ").append(wv);
                        wv.destroy();
                        handlerThread.quit();

                        // Let subclasses know that the interface is destroyed
                        //
                        destroy();
                    }
                }
            }, 3000);
        }

        @JavascriptInterface
        public String urlEncode(String s)
        {
            // Passes null back unchanged instead of throwing.
            return s == null ? null : java.net.URLEncoder.encode(s);
        }

        @JavascriptInterface
        public void loadAd(final String cachedVideoURL) { }

        @JavascriptInterface
        public void storeAd(final String encodedAdURL) { }

        /**
         * Splits the text into 100-character slices. For a 250-character string the slices are
         * 0–100, 100–200 and 200–250; the conditional clamps the last end index to the string
         * length.
         */
        @JavascriptInterface
        public void jsLog(final String caller)
        {
            for (int p = 0; p < caller.length(); p += 100)
            {
                new StringBuilder("==JSLOG== ").append(caller.substring(p, (p + 100 >= caller
                        .length()) ? caller.length() : p + 100));
            }
        }

        @JavascriptInterface
        public String SHA1(final String str)
        {
            return Util.computeHash(str);
        }

        /**
         * Subclasses build the parameter string that the script reads at start-up.
         */
        @JavascriptInterface
        public abstract String getParams();

        /**
         * Lets the script check which bridge API version it is talking to.
         */
        @JavascriptInterface
        public int getVersion()
        {
            return S2S_VERSION;
        }
        
        @JavascriptInterface
        public int adWidth()
        {
            return adProvider.getAdWidth();
        }
        
        @JavascriptInterface
        public int adHeight()
        {
            return adProvider.getAdHeight();
        }

        @JavascriptInterface
        public int screenWidth()
        {
            return adProvider.getScreenWidth();
        }
        
        @JavascriptInterface
        public int screenHeight()
        {
            return adProvider.getScreenHeight();
        }
        
        @JavascriptInterface
        public float dpi()
        {
            return adProvider.getDPI();
        }

        /**
         * Subclasses decide what to do with the integer the script reports.
         */
        @JavascriptInterface
        public abstract void setFingerPrint(final int fingerPrint);
        
        /**
         * Prefers the value from getAAID. When that is null or empty, meaning the ad info cannot
         * be used, it falls back to Util.getUdid for the current activity.
         */
        @JavascriptInterface
        public String getDeviceID()
        {
            String deviceID = getAAID();
            if (deviceID == null || deviceID.length() == 0)
            {
                deviceID = Util.getUdid(AdManager.getAdManagerCallback().getActivity());
            }
            new StringBuilder("getDeviceID = ").append(deviceID);
            return deviceID;
        }

        @JavascriptInterface
        public String getIPAddress()
        {
            String ip = Util.getIpAddress();
            new StringBuilder("ip = ").append(ip);

            return ip;
        }

        @JavascriptInterface
        public String getNetworkOperator()
        {
            String op = Util.getNetworkOperator(AdManager.getAdManagerCallback().getActivity());
            new StringBuilder("Net operator = ").append(op);

            return op;
        }

        @JavascriptInterface
        public String getSIMOperator()
        {
            String op = Util.getSimOperator(AdManager.getAdManagerCallback().getActivity());
            new StringBuilder("SIM operator = ").append(op);

            return op;
        }

        @JavascriptInterface
        public void setClickTrackers(final String[] trackers) { }

        @JavascriptInterface
        public void setImpressionTrackers(final String[] trackers) { }

        /**
         * Called by the script to report failure. The request callbacks also call it, followed by
         * finish, when loading the next JS function throws.
         */
        @JavascriptInterface
        public abstract void fail();
        
        @JavascriptInterface
        public String getLocale()
        {
            return Locale.getDefault().toString();
        }

        @JavascriptInterface
        public String getCountryCode()
        {
            String cc = Util.getRegionId(AdManager.getAdManagerCallback().getActivity());
            new StringBuilder("cc = ").append(cc);

            return cc;
        }
        
        @JavascriptInterface
        public boolean isTestMode()
        {
            boolean isTestMode = AdManager.getAdManagerCallback().getAdManager().runAdsInTestMode();
            new StringBuilder("testMode = ").append(isTestMode);
            
            return isTestMode;
        }
        
        @JavascriptInterface
        public boolean isCoppaCompliant()
        {
            return AdManager.getAdManagerCallback().getAdManager().useCMAds();
        }
        
        /**
         * True only when the ad info is usable and limit-ad-tracking is off. For example, canUse
         * true with isLAT true gives false.
         */
        @JavascriptInterface
        public boolean canTrackUser()
        {
            AdManager.getAdManagerCallback().getAdManager();
            O7AdInfo adInfo = AdManager.getAdInfo(AdManager.getAdManagerCallback().getActivity());
            boolean res = adInfo.canUse && !adInfo.isLAT;
            new StringBuilder("canTrackUser = ").append(res);
            
            return res;
        }
        
        /**
         * Returns the advertising ID only when the ad info is marked usable, and an empty string
         * otherwise. getDeviceID relies on that empty string to trigger its fallback.
         */
        @JavascriptInterface
        public String getAAID()
        {
            AdManager.getAdManagerCallback().getAdManager();
            final O7AdInfo adInfo = AdManager.getAdInfo(AdManager.getAdManagerCallback().getActivity());

            String id = adInfo.canUse ? adInfo.ID : "";

            new StringBuilder("getIDFA = ").append(id);

            return id;
        }

        @JavascriptInterface
        public String getAppName()
        {
            return AdManager.getAdManagerCallback().getAppName();
        }

        /**
         * Left-pads the Android ID with zeros to at least 16 characters. A null ID stays null.
         */
        @JavascriptInterface
        public String getAndroidID()
        {
            String ai = Util.getAndroidId(AdManager.getAdManagerCallback().getActivity());

            // For example, "abc" gains thirteen leading zeros and becomes "0000000000000abc". IDs
            // already 16 or more characters long are returned as they are.
            while (ai != null && ai.length() < 16)
            {
                ai = "0" + ai;
            }

            return ai;
        }

        @JavascriptInterface
        public String getPackageName()
        {
            String pkg = AdManager.getAdManagerCallback().getActivity().getPackageName();

            new StringBuilder("package = ").append(pkg);

            return pkg;
        }

        /**
         * Reads one entry from the app's private SharedPreferences file with the given name,
         * whatever its stored type, and returns its toString(). It returns null when the key is
         * absent.
         */
        @JavascriptInterface
        public String getPref(final String filename, final String key)
        {
            Object o = AdManager.getAdManagerCallback().getActivity()
                    .getSharedPreferences(filename, Context.MODE_PRIVATE).getAll().get(key);

            return o != null ? o.toString() : null;
        }

        /**
         * Any exception while reading the data is swallowed, so the script gets null for both
         * missing and failed data.
         */
        @JavascriptInterface
        public String getJSONData(final String url)
        {
            String data = null;

            try
            {
                data = Util.readData(AdManager.getAdManagerCallback().getActivity(), url);
            }
            catch (Exception e)
            {
                // Just return null
                //
            }

            return data;
        }

        /**
         * Returns the location as JSON with float fields lat, lon and acc. It returns null when no
         * location is known or when building the JSON throws.
         */
        @JavascriptInterface
        public String getLocation()
        {
            Location location = AdManager.getAdManagerCallback().getAdManager().getLocation();

            new StringBuilder("location = ").append(location);

            String loc = null;

            if (location != null)
            {
                try
                {
                    // Local holder class whose public fields set the JSON keys that Util.ObjToJSON
                    // emits.
                    class LocationInfo
                    {
                        public float lat;
                        public float lon;
                        public float acc;
                    }

                    LocationInfo li = new LocationInfo();

                    // Latitude and longitude are narrowed from double to float before serialising.
                    li.lat = (float) location.getLatitude();
                    li.lon = (float) location.getLongitude();
                    li.acc = location.getAccuracy();

                    loc = Util.ObjToJSON(li);
                }
                catch (Throwable t)
                {
                }
            }
            
            return loc;
        }

        @JavascriptInterface
        public String getConnTypeName()
        {
            String conn = Util.getConnTypeName(AdManager.getAdManagerCallback().getActivity());

            new StringBuilder("getConnTypeName = ").append(conn);

            return conn;
        }

        @JavascriptInterface
        public String getConnSubtypeName()
        {
            String conn = Util.getConnSubtypeName(AdManager.getAdManagerCallback().getActivity());

            new StringBuilder("getConnSubtypeName = ").append(conn);

            return conn;
        }

        @JavascriptInterface
        public String processHtml(String html)
        {
            return MRAIDHtmlProcessor.a(html);
        }

        // Resolves the host on a separate thread so that the lookup is bounded by the ad timeout
        //
        private void checkHostName(HttpUriRequest req) throws UnknownHostException
        {
            // The host is taken from the request URI before the lookup thread starts, so the
            // thread only needs this captured value.
            String host = req.getURI().getHost();

            // Runs InetAddress.getByName on its own thread and leaves addr null when resolution
            // throws. That lets the caller stop waiting after a timeout without the lookup
            // blocking it.
            class HostNameLookup extends Thread
            {
                InetAddress addr;

                @Override
                public void run()
                {
                    try
                    {
                        new StringBuilder("host = ").append(host);
                        addr = InetAddress.getByName(host);
                        new StringBuilder("addr = ").append(addr);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // The thread keeps running after the join times out. Only the caller stops waiting.
            HostNameLookup hostLookup = new HostNameLookup();
            hostLookup.start();
            try
            {
                // Waits at most AD_REFRESH_TIMEOUT milliseconds. An interrupt ends the wait early
                // and falls through to the same addr check.
                hostLookup.join((int) AdManager.AD_REFRESH_TIMEOUT);
            }
            catch (InterruptedException e)
            {
            }

            // A null address covers a failed lookup, a lookup still pending at the timeout, and an
            // interrupted wait. All three throw UnknownHostException, which the request workers
            // catch and turn into error placeholders.
            if (hostLookup.addr == null)
            {
                throw new UnknownHostException(host);
            }
        }

        /**
         * Returns the URL-encoded user agent so the script can place it in a query string.
         * getUserAgentUnencoded returns the raw value.
         */
        @JavascriptInterface
        public String getUserAgent()
        {
            new StringBuilder("userAgent = ").append(userAgent);

            return urlEncode(userAgent);
        }

        @JavascriptInterface
        public String getUserAgentUnencoded()
        {
            new StringBuilder("userAgent = ").append(userAgent);

            return userAgent;
        }

        /**
         * Replaces the user agent for all later get and post requests from this interface.
         */
        @JavascriptInterface
        public void setUserAgent(final String ua)
        {
            userAgent = ua;
        }

        /**
         * Reads the whole entity into memory, gunzips it in 1024-byte chunks and decodes the
         * result as UTF-8.
         */
        private String unzipContent(HttpEntity entity) throws IOException
        {
            final GZIPInputStream gis = new GZIPInputStream(
                    new ByteArrayInputStream(EntityUtils.toByteArray(entity)));

            try
            {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try
                {
                    final byte[] content = new byte[1024];
                    int count;
                    // The loop stops when read returns 0 or -1. Each chunk is copied up to count,
                    // so a short final read does not copy stale bytes.
                    while ((count = gis.read(content)) > 0)
                    {
                        baos.write(content, 0, count);
                    }
                    // The return value is computed before the finally blocks close both streams.
                    return new String(baos.toByteArray(), "UTF-8");
                }
                finally
                {
                    baos.close();
                }
            }
            finally
            {
                gis.close();
            }
        }

        /**
         * Queues an HTTP GET on this interface's background thread and returns at once. When the
         * request finishes, the script's nextFunction is called on the main thread and can then
         * call getResult three times to read the status line, the headers and the body.
         */
        @JavascriptInterface
        public void get(final String url, final String nextFunction)
        {
            new StringBuilder("get, nextFunction = ").append(nextFunction);
            new StringBuilder("get, url = ").append(url);

            // Counts the entries this request has queued so the finally block can pad the count up
            // to three.
            class RequestCounter
            {
                int nResults;
                int expectedResults;

                public RequestCounter()
                {
                    nResults = 0;
                    // Three entries: the status line, the header list and the body.
                    expectedResults = 3;
                }
            }

            final RequestCounter c = new RequestCounter();

            // Posting to qhandler runs GETs and POSTs from the same interface one at a time, so
            // one request's entries are all queued before the next request starts.
            qhandler.post(new Runnable() {
                public void run()
                {
                    HttpClient client = new DefaultHttpClient();

                    try
                    {
                        HttpParams params = client.getParams();

                        params.setParameter(HttpProtocolParams.USER_AGENT, userAgent);
                        new StringBuilder("get, ua = ").append(userAgent);

                        // The same AD_REFRESH_TIMEOUT limits both connecting and each socket read;
                        // checkHostName uses it too for DNS.
                        HttpConnectionParams.setConnectionTimeout(params,
                                (int) AdManager.AD_REFRESH_TIMEOUT);

                        HttpConnectionParams.setSoTimeout(params,
                                (int) AdManager.AD_REFRESH_TIMEOUT);

                        HttpUriRequest req = new HttpGet(url);

                        // Asking for gzip is why the response is later checked for a gzip
                        // Content-Encoding and decompressed by hand.
                        req.setHeader("Accept-Encoding", "gzip");
                        
                        // Resolves DNS under the ad timeout before execute. An unresolvable or
                        // slow host throws here and the request is never sent.
                        checkHostName(req);

                        HttpResponse resp = client.execute(req);

                        // Put status in results
                        //
                        StatusLine statusLine = resp.getStatusLine();

                        new StringBuilder("statusLine = ").append(statusLine);

                        // The status is queued first and counted inside the same lock, so
                        // getResult always sees entries in status, headers, body order.
                        synchronized (results)
                        {
                            results.offer(statusLine.toString());
                            c.nResults++;
                        }

                        // Any status other than 200 stops here after queueing the status, and the
                        // finally block adds two "O7ERROR" entries. A 404, for example, yields the
                        // status line plus two placeholders.
                        if (statusLine.getStatusCode() != HttpStatus.SC_OK)
                        {
                            return;
                        }

                        HttpEntity entity = resp.getEntity();

                        // A 200 response without a body also leaves only the status queued, and
                        // the finally block pads it.
                        if (entity == null)
                        {
                            return;
                        }

                        // Put headers in results
                        //
                        Header[] headers = resp.getAllHeaders();

                        new StringBuilder("headers = ").append(Arrays.asList(headers));

                        synchronized (results)
                        {
                            results.offer(Arrays.asList(headers).toString());
                            c.nResults++;
                        }

                        try
                        {
                            // Put content in results
                            //
                            String content = null;
                            
                            // Decompresses by hand only when the first Content-Encoding header
                            // says gzip, compared case-insensitively. Otherwise the body is
                            // decoded directly as UTF-8.
                            Header header = resp.getFirstHeader(HTTP.CONTENT_ENCODING);
                            if (header != null && header.getValue().equalsIgnoreCase("gzip"))
                            {
                                content = unzipContent(entity);
                            }
                            else
                            {
                                content = EntityUtils.toString(entity, "UTF-8");
                            }
                            new StringBuilder("content = ").append(content);

                            synchronized (results)
                            {
                                results.offer(content);
                                c.nResults++;
                            }
                        }
                        finally
                        {
                            // Releases the entity's stream even if decoding fails. A failure here
                            // leaves the body uncounted, so the finally block supplies its
                            // placeholder.
                            entity.consumeContent();
                        }
                    }
                    catch (Exception e)
                    {
                        new StringBuilder().append(e);
                    }
                    finally
                    {
                        // Add dummy results in case of a network error having
                        // occurred
                        //
                        synchronized (results)
                        {
                            // Pads the queue with "O7ERROR" up to three entries. A DNS failure
                            // adds three placeholders, and a non-200 response adds two after its
                            // status, so the script can always read a fixed three results.
                            for (int i = c.nResults; i < c.expectedResults; i++)
                            {
                                results.offer("O7ERROR");
                            }
                        }
                        client.getConnectionManager().shutdown();

                        // Trigger the next JavaScript method
                        //
                        handler.post(new Runnable() {
                            public void run()
                            {
                                try
                                {
                                    new StringBuilder("+ loadUrl = ").append(wv);
                                    // Calls the script's continuation by name with no arguments;
                                    // nextFunction must name a global JS function.
                                    wv.loadUrl("javascript:" + nextFunction + "();");
                                }
                                catch (Throwable t)
                                {
                                    // If the view cannot run the callback, for example because it
                                    // was already destroyed, the ad reports failure and schedules
                                    // teardown.
                                    fail();
                                    finish();
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Same flow as get, but sends content as a UTF-8 body and applies caller headers. It
         * differs in one other way: in debug mode a non-200 response still queues its headers and
         * body.
         */
        @JavascriptInterface
        public void post(final String url, final String[] headers, final String content,
                final String nextFunction)
        {
            new StringBuilder("post, nextFunction = ").append(nextFunction);
            new StringBuilder("post, url = ").append(url);
            new StringBuilder("post, headers = ").append(Arrays.asList(headers));
            new StringBuilder("post, body = ").append(content);

            // Same three-entry counting as get: status, headers, body.
            class PostCounter
            {
                int nResults;
                int expectedResults;

                public PostCounter()
                {
                    nResults = 0;
                    expectedResults = 3;
                }
            }

            final PostCounter c = new PostCounter();

            // Runs on the same background thread as get, so posts and gets from one interface are
            // handled in the order they were called.
            qhandler.post(new Runnable() {
                public void run()
                {
                    HttpClient client = new DefaultHttpClient();

                    try
                    {
                        HttpParams params = client.getParams();

                        params.setParameter(HttpProtocolParams.USER_AGENT, userAgent);
                        new StringBuilder("post, ua = ").append(userAgent);

                        HttpConnectionParams.setConnectionTimeout(params,
                                (int) AdManager.AD_REFRESH_TIMEOUT);

                        HttpConnectionParams.setSoTimeout(params,
                                (int) AdManager.AD_REFRESH_TIMEOUT);

                        HttpUriRequest req = new HttpPost(url);

                        req.setHeader("Accept-Encoding", "gzip");

                        checkHostName(req);

                        // Add supplied headers
                        //
                        if (headers.length > 0 && (headers.length % 2) == 0)
                        {
                            // Headers come as alternating name and value pairs.
                            // ["Content-Type","application/json"] sets one header, and an
                            // odd-length array is ignored entirely. setHeader replaces an earlier
                            // value, so a supplied Accept-Encoding overrides the gzip default.
                            for (int p = 0; p < headers.length; p += 2)
                            {
                                req.setHeader(headers[p], headers[p + 1]);
                            }
                        }

                        ((HttpPost) req).setEntity(new StringEntity(content, HTTP.UTF_8));

                        HttpResponse resp = client.execute(req);

                        // Put status in results
                        //
                        StatusLine statusLine = resp.getStatusLine();

                        new StringBuilder("statusLine = ").append(statusLine);

                        synchronized (results)
                        {
                            results.offer(statusLine.toString());
                            c.nResults++;
                        }

                        // Outside debug mode a non-200 status stops here, as in get. In debug mode
                        // the error response's headers and body are still queued for the script.
                        if (statusLine.getStatusCode() != HttpStatus.SC_OK
                                && !AdManager.getAdManagerCallback().isInDebugMode())
                        {
                            return;
                        }

                        HttpEntity entity = resp.getEntity();

                        if (entity == null)
                        {
                            return;
                        }

                        // Put headers in results
                        //
                        Header[] headers = resp.getAllHeaders();

                        new StringBuilder("headers = ").append(Arrays.asList(headers));

                        synchronized (results)
                        {
                            results.offer(Arrays.asList(headers).toString());
                            c.nResults++;
                        }

                        try
                        {
                            // Put content in results
                            //
                            String content = null;
                            
                            Header header = resp.getFirstHeader(HTTP.CONTENT_ENCODING);
                            if (header != null && header.getValue().equalsIgnoreCase("gzip"))
                            {
                                content = unzipContent(entity);
                            }
                            else
                            {
                                content = EntityUtils.toString(entity, "UTF-8");
                            }
                            new StringBuilder("content = ").append(content);

                            synchronized (results)
                            {
                                results.offer(content);
                                c.nResults++;
                            }
                        }
                        finally
                        {
                            entity.consumeContent();
                        }
                    }
                    catch (Exception e)
                    {
                        new StringBuilder().append(e);
                    }
                    finally
                    {
                        // Add dummy results in case of a network error having
                        // occurred
                        //
                        synchronized (results)
                        {
                            // Guarantees three entries per request, padding with "O7ERROR" after
                            // an exception or an early return.
                            for (int i = c.nResults; i < c.expectedResults; i++)
                            {
                                results.offer("O7ERROR");
                            }
                        }
                        client.getConnectionManager().shutdown();

                        // Trigger the next JavaScript method
                        //
                        handler.post(new Runnable() {
                            public void run()
                            {
                                try
                                {
                                    // Runs the named continuation. Any failure falls back to fail
                                    // and finish.
                                    wv.loadUrl("javascript:" + nextFunction + "();");
                                }
                                catch (Throwable t)
                                {
                                    fail();
                                    finish();
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Takes the oldest queued entry, or returns null when the queue is empty. Each request
         * queues three entries, so the script calls this three times per completed request.
         */
        @JavascriptInterface
        public String getResult()
        {
            synchronized (results)
            {
                new StringBuilder("getResult, results = ").append(results);
                return results.isEmpty() ? null : results.poll();
            }
        }

        /**
         * Reads a static field of android.os.Build or of a nested class. An empty model reads
         * Build itself, and model "$VERSION" with field "SDK_INT" reads Build.VERSION.SDK_INT,
         * because "$" is how the JVM names nested classes.
         */
        @JavascriptInterface
        public String getBuildInfo(String model, String field)
        {
            String value = null;
            try
            {
                Class<?> klass = Class.forName("android.os.Build" + model);
                Field f = klass.getDeclaredField(field);
                // get(null) works only for static fields. Any failure, including a missing class
                // or field or a null value, is caught and gives null.
                value = f.get(null).toString();
            }
            catch (Throwable t)
            {
                new StringBuilder().append(t);
            }
            
            return value;
        }

        /**
         * Calls one of the whitelisted no-argument TelephonyManager getters by name and returns
         * its value as a string.
         */
        @JavascriptInterface
        public String getTelephonyInfo(String call)
        {
            String value = null;
            // Names outside TELEPHONY_CALLS are refused with null, so the script cannot call any
            // other method on the manager this way.
            if (!TELEPHONY_CALLS.contains(call))
            {
                return value;
            }
            try
            {
                TelephonyManager manager = (TelephonyManager) AdManager.getAdManagerCallback()
                        .getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                Class<?> klass = manager.getClass();
                // Looks the method up on the manager's runtime class with no parameter types. Any
                // lookup or invocation error, or a null return reaching toString, is caught and
                // gives null.
                Method m = klass.getDeclaredMethod(call, (Class<?>[]) null);
                value = m.invoke(manager, (Object[]) null).toString();
            }
            catch (Throwable t)
            {
                new StringBuilder().append(t);
            }

            return value;
        }

        /**
         * Runs arbitrary JavaScript in this interface's view. Posting to the main handler makes it
         * callable from any thread.
         */
        public void exec(final String caller)
        {
            handler.post(new Runnable() {
                public void run()
                {
                    // The caller must pass a complete statement, such as "f();", because only the
                    // "javascript:" prefix is added.
                    wv.loadUrl("javascript:" + caller);
                }
            });
        }
    }

    /**
     * Ad and screen metrics supplied by the owning ad provider and passed through the bridge's
     * size getters.
     */
    public interface JSCallback
    {
        int getAdHeight();

        int getAdWidth();

        float getDPI();

        int getScreenHeight();

        int getScreenWidth();
    }
    
    /****************************
     **
     ** Web view
     **
     ****************************/
    
    private static class S2SWebView extends WebView
    {
        /**
         * Built on the application context rather than the given one, so the off-screen view does
         * not keep the caller's context alive.
         */
        public S2SWebView(Context context)
        {
            super(context.getApplicationContext());

            // JavaScript must be on, or neither the loaded script nor the "o7s2s" bridge would
            // run.
            getSettings().setJavaScriptEnabled(true);
        }

        @Override
        protected void finalize() throws Throwable
        {
            super.finalize();

            new StringBuilder("finalize = ").append(this);
        }
    }
    
    /****************************
     **
     ** Javascript execution
     **
     ****************************/
    
    public static void execJS(final Context context, final String js, final JSInterface jsInterface)
    {
        handler.post(new Runnable() {
            public void run()
            {
                // Create a webview running on the main thread to execute the
                // JavaScript
                //
                final S2SWebView wv = new S2SWebView(context);
                new StringBuilder("new wv = ").append(wv);

                // Returning true from shouldOverrideUrlLoading makes the view ignore navigation
                // the page starts, so the script stays loaded in place.
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(
                            @SuppressWarnings("unused") WebView view, String url)
                    {
                        new StringBuilder("shouldOverrideUrlLoading = ").append(url);
                        return true;
                    }
                });

                // setup runs before registration, so wv and userAgent are set before the script
                // can call get or post. The script reaches the interface as window.o7s2s.
                wv.addJavascriptInterface(jsInterface.setup(wv), "o7s2s");

                wv.loadData("", "text/html", null);

                // Execute JavaScript jobs...
                wv.loadDataWithBaseURL("fake://", js, "text/html", "utf-8", "");
            }
        });
    }

}

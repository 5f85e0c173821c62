/*
 * Decides whether full-screen News may be shown and preloads it, using the "prefs" preferences, an
 * intent action and per-session state. A session starts in the constructor or newSession(),
 * gameplay is marked by onGamePlayStart(), and then canShowNews() runs a fixed chain of checks,
 * including the shared isEligibleToShow(). preloadNewsAsync() starts a thread that runs the
 * synchronized doPreloadNews(), which may download and unpack a zip of the News HTML through
 * resolveNewsUrl() and downloadUrlToFile(). It then hands the final URL, or a video URL, to the
 * view helper on the UI thread. Skipped impressions are logged as "no-imp" events with a reason.
 */
package com.ixtenix.funnetworks.news;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ReportingAPI;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.grid.GridSetup;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * News manager for Soft News.
 */
public class SoftNewsManager {

    private static final long MAX_WAIT_TIME_PUSH_MS = 30 * 1000;
    private static final long MAX_WAIT_TIME_MS = 15 * 1000;

    /**
     * Six days in milliseconds (518,400,000), which still fits in int arithmetic; cached News
     * older than this is rejected by isEligibleToShow().
     */
    private static final long MAX_CACHED_VALID_TIME_MS = 1000 * 60 * 60 * 24 * 6;

    // Time after a fresh install during which News is not shown.
    private static final long SESSION_TIMEOUT_MILLIS = 1000 * 60 * 60;

    private static final String TAG = SoftNewsManager.class.getName();

    /**
     * Supplies the ReportingAPI that every logEvent call in this class goes through.
     */
    public interface NewsReportingClient {
        void setNewsShownTime(long time);
        ReportingAPI getReport();
    }

    private final Activity  activity;
    private final NewsReportingClient reportingClient;
    /**
     * Stays -1 until onGamePlayStart(); canShowNews() refuses while it is -1, and newSession()
     * resets it.
     */
    private long gamePlayStartTime = -1;
    private long sessionStartTime;
    private NewsStateStore newsState;
    private final SoftHTMLNewsViewHelper htmlNewsViewHelper;
    /**
     * True only for the manager's first session on a device: the next newSession() finds the
     * marker it wrote and clears this, which also lifts the one-hour block.
     */
    private boolean freshInstall = false;
    /**
     * May stay null; doPreloadNews() checks it before loadingStarted() and otherwise passes it on
     * to the helper unchanged.
     */
    private NewsLoadedCallback newsLoadedCallback;
    private boolean newsPending = false;
    /**
     * Sent as the "rp" query parameter when the HTML News URL is built.
     */
    private boolean pushNotificationReceived;


    public SoftNewsManager(Activity activity,
                           SoftHTMLNewsViewHelper htmlNewsViewHelper) {
        // The activity itself must implement NewsReportingClient, or this cast throws
        // ClassCastException.
        this(activity, (NewsReportingClient) activity, htmlNewsViewHelper);
    }

    public SoftNewsManager(Activity activity,
                           NewsReportingClient reportingClient,
                           SoftHTMLNewsViewHelper htmlNewsViewHelper) {
        this.activity = activity;
        this.reportingClient = reportingClient;
        this.htmlNewsViewHelper = htmlNewsViewHelper;

        // Logged before newSession(), so "new-instance" always precedes the first "new-session"
        // event.
        reportingClient.getReport().logEvent("new-instance");

        newSession();
    }

    /**
     * Resets the per-session News state.
     */
    public void newSession() {
        // A fresh store is created each session and handed to the view helper below, so the helper
        // always shares this session's store.
        newsState = new NewsStateStore(activity);
        newsPending = false;
        gamePlayStartTime = -1;
        sessionStartTime = 0;

        SharedPreferences preferences = activity.getSharedPreferences("prefs", 0);
        // The marker key's presence is what matters, not its value; its absence means the app has
        // never run a session here.
        this.freshInstall = !preferences.contains("newsFreshInstall");

        if (this.freshInstall) {
            sessionStartTime = System.currentTimeMillis();

            // Save fresh install info:
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("newsFreshInstall", false);
            // commit() writes synchronously, so the marker is stored before this method returns.
            editor.commit();
        }

        if (htmlNewsViewHelper != null) {
            htmlNewsViewHelper.setNewsState(newsState);
        }

        reportingClient.getReport().logEvent("new-session");
    }

    /**
     * Marks the start of gameplay. Before this method is called, News is not shown.
     */
    public void onGamePlayStart() {
        // Set before the intent is examined, so canShowNews() stops reporting
        // "gameplay-start-not-called" even if processing the action fails.
        gamePlayStartTime = System.currentTimeMillis();

        // Process an action passed in the intent extras, once per action and timestamp:
        if (activity.getIntent() != null && activity.getIntent().getExtras() != null &&
                activity.getIntent().getExtras().containsKey("action")) {
            String action = activity.getIntent().getExtras().getString("action");
            long actionTs = activity.getIntent().getExtras().getLong("actionTs");

            SharedPreferences actionDuplicates = activity.getSharedPreferences(
                    "actionDuplicates", 0);
            // The dedup key is the action string joined with its timestamp, e.g. action "x" with
            // actionTs 5 gives "x5", so the same intent delivered again (for example on
            // recreation) is acted on only once.
            if (!actionDuplicates.contains(action + actionTs)) {
                // Mark action as processed:
                actionDuplicates.edit().putBoolean(action + actionTs, true).commit();

                // Process action:
                Uri uri = Uri.parse(action);
                // The key is committed before processing, so an action that throws is not retried.
                ActionUtils.processAction(activity, uri);
            }
        }
    }

    /**
     * @return True, if News can be shown.
     */
    public final boolean canShowNews(boolean doNotReportNoImp) {
        // Passes false for the first flag, so the minimum-interval check is kept.
        return canShowNews(false, doNotReportNoImp);
    }

    /**
     * @param ignoreGameplayStart True to skip the check of the minimum interval since News was
     *                            last shown.
     * @param doNotReportNoImp Do not report the "connectivity-mismatch" "no-imp" event.
     * @return True, if News can be shown.
     */
    public final boolean canShowNews(boolean ignoreGameplayStart, boolean doNotReportNoImp) {
        // Checks run cheapest-first and every one must pass. The order matters: the helper null
        // check comes before isPreloaded(), so that call never dereferences null.
        if (isNewsShown() || GridSetup.isAnyDownloadRunning()) {
            return false;
        }

        if (gamePlayStartTime == -1) {
            reportingClient.getReport().logEvent("no-imp", "reason", "gameplay-start-not-called");
            return false;
        }
        // Despite its name, the flag only bypasses NewsStateStore.isIntervalElapsed(), i.e. the
        // "more than 60 s since timeShown" rule; the gameplay-start check above always applies.
        if (!newsState.isIntervalElapsed() && !ignoreGameplayStart) {
            return false;
        }
        SharedPreferences preferences = activity.getSharedPreferences("prefs", 0);

        boolean hasNewsData = false;
        // Either a full-screen HTML URL or a video URL counts as News data, but only when a view
        // helper exists to display it.
        if (preferences.contains("fullScreenNewsHtmlUrl") || preferences.contains("videoUrl")) {
            if (htmlNewsViewHelper != null) {
                hasNewsData = true;
            }
        }
        if (!hasNewsData) {
            return false;
        }

        if (!htmlNewsViewHelper.isPreloaded()) {
            return false;
        }

        if (!isEligibleToShow(preferences)) {
            return false;
        }

        // "none" needs nothing, "any" needs a connection, "wifi" needs a connection on Wi-Fi; any
        // other value, such as "cellular", always fails and returns false.
        String connString = preferences.getString("requiredConnectivity", "none");
        if (connString.equals("none")){
            // nothing to do
        } else {
            boolean online = Util.isOnline(activity);
            if (connString.equals("any") && online) {
                // nothing to do
            } else if (connString.equals("wifi") && online && Util.isOnWifi(activity)) {
                // nothing to do
            } else {
                new StringBuilder("News required connectivity false; requiredConnectivity=").append(
                        connString).append(", online=").append(online);
                // The caller can suppress this event, e.g. when polling repeatedly, so a single
                // mismatch is not logged many times.
                if (!doNotReportNoImp) {
                    reportingClient.getReport().logEvent("no-imp", "reason", "connectivity-mismatch");
                }
                return false;
            }
        }

        return true;
    }

    public void resetNewsState() {
    }

    public static int downloadToFile(String url, File file) {
        // Plain download without forcing gzip; returns the same status codes as
        // downloadUrlToFile().
        return downloadUrlToFile(url, file, false);
    }

    /**
     * Returns 200 when the body was written to the file, the server's status when it is not 200,
     * 204 when there is no entity, and -1 when an IOException, IllegalArgumentException or
     * SecurityException is thrown. On -1 a partial file may remain, so callers should delete it.
     */
    public static int downloadUrlToFile(String urlStr, File file, boolean forceGzip) {
        int retStatus = HttpStatus.SC_OK;

        HttpClient httpclient = new DefaultHttpClient();

        try {
            new StringBuilder("url = ").append(urlStr);

            HttpUriRequest request = new HttpGet(urlStr);
            // With forceGzip the server is asked for a compressed body; decompression below
            // depends on the response header, not on this flag.
            if (forceGzip){
                request.setHeader("User-Agent", FunNetworks.getUserAgent() + " gzip");
                request.setHeader("Accept-Encoding", "gzip");
            }

            HttpResponse response = httpclient.execute(request);

            StatusLine statusLine = response.getStatusLine();
            new StringBuilder("statusLine = ").append(statusLine);
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                return statusLine.getStatusCode();
            }

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return HttpStatus.SC_NO_CONTENT;
            }

            try {
                new StringBuilder("encoding = ").append(entity.getContentEncoding());
                new StringBuilder("length = ").append(entity.getContentLength());
                new StringBuilder("type = ").append(entity.getContentType());

                InputStream in = entity.getContent();

                // Handle gzip-compressed streams:
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // Only a gzip Content-Encoding is unwrapped; any other encoding is written to the
                // file as received.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    in = new GZIPInputStream(in);
                }
                in = new BufferedInputStream(in);

                try {
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                    try {
                        byte[] data = new byte[16384];
                        int bytes_recv = 0;
                        // Copies in 16 KB chunks until read() reports end of stream.
                        while ((bytes_recv = in.read(data)) > 0) {
                            out.write(data, 0, bytes_recv);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } finally {
                // Runs after both streams are closed, releasing the entity even if writing failed.
                entity.consumeContent();
            }
            return retStatus;
        } catch (IOException e) {
            new StringBuilder().append(e);
        } catch (IllegalArgumentException e) {
            new StringBuilder().append(e);
        } catch (SecurityException e) {
            new StringBuilder().append(e);
        } finally {
            // Shuts the connection down, releasing the connection
            httpclient.getConnectionManager().shutdown();
        }

        // the request failed: no answer
        return -1;
    }

    /**
     * Delete a directory tree.
     * @param dir Directory to be deleted.
     */
    public static void deltree(File dir) {
        // Recurses depth-first so each directory is emptied before its own delete() is tried; a
        // path that does not exist is ignored.
        if (dir.exists()) {
            if (dir.isFile()) {
                dir.delete();
            } else if (dir.isDirectory()) {
                File[] children = dir.listFiles();
                for (File child : children) {
                    deltree(child);
                }

                dir.delete();
            }
        }
    }

    /**
     * Empties the folder that contains the given file, leaving the folder in place; if that path
     * is a regular file, it is deleted instead.
     */
    private static void clearDownloadFolder(File file){
        File dir = file.getParentFile();
        new StringBuilder("download folder = ").append(dir);
        if (dir.exists()) {
            if (dir.isFile()) {
                dir.delete();
            } else {
                File[] files = dir.listFiles();
                for (File f : files) {
                    deltree(f);
                }
            }
        }
    }

    /**
     * Removes everything inside the extract folder so files from an earlier zip cannot mix with
     * the new content.
     */
    private static void clearExtractFolder(File dir){
        new StringBuilder("extract folder = ").append(dir);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (File f : files) {
                deltree(f);
            }
        }
    }

    /**
     * Reports the zip's base name, e.g. "abc.zip" gives "abc", only when exactly one zip is in the
     * download folder; otherwise returns "none".
     */
    public static String getDownloadedZipName(Activity activity){
        File dir = new File(Util.getStorageDir(activity), "html/download");
        if (!dir.exists() || dir.isFile()) {
            return "none";
        }

        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".zip");
            }
        });

        if (files != null && files.length == 1) {
            return files[0].getName().replace(".zip", "");
        }

        return "none";
    }

    public final String resolveNewsUrl(String url, String sha) {
        if (!url.contains("/index.html") || sha == null){
            return url;
        }

        File dir = new File(Util.getStorageDir(activity), "html/download");
        dir.mkdirs();

        File extractDir = new File(Util.getStorageDir(activity), "html/extract");
        extractDir.mkdirs();

        String filename = sha + ".zip";
        File zip = new File(dir, filename);
        // A zip already on disk skips the download but is still unpacked again below on every
        // call.
        if (!zip.exists()) {
            // Clearing both folders first keeps at most one zip downloaded, which
            // getDownloadedZipName() relies on.
            clearDownloadFolder(zip);
            clearExtractFolder(extractDir);

            long zipLoadStartTime = System.currentTimeMillis();
            boolean success = false;
            try {
                // Obtain the zip file url:
                StringBuilder zipUrlBuilder = new StringBuilder();
                int endIndex = url.indexOf("index.html");
                // Keeps everything up to "index.html" and appends "<sha>.zip" in its place.
                zipUrlBuilder.append((endIndex == -1)? url : url.substring(0, endIndex));
                zipUrlBuilder.append(filename);

                String zipUrl = zipUrlBuilder.toString();
                // Any status other than 200, including -1, deletes the possibly partial file, so
                // the zip's existence marks success.
                if (SoftNewsManager.downloadUrlToFile(zipUrl, zip, false) != HttpStatus.SC_OK) {
                    zip.delete();
                }
                success = zip.exists();
            } finally {
                long duration = System.currentTimeMillis() - zipLoadStartTime;
                // Logs a duration for both outcomes, measured from before the download.
                if (zip.exists()) {
                    reportingClient.getReport().logEvent("zip-load", "duration", "" + duration);
                } else {
                    reportingClient.getReport().logEvent("zip-load-error", "duration", "" + duration);
                }
            }

            if (!success) {
                return url;
            }
        }

        ZipInputStream zin = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");

            zin = new ZipInputStream(new FileInputStream(zip));
            ZipEntry entry;
            int len;

            boolean valid = true;

            byte[] data = new byte[16384];

            while ((entry = zin.getNextEntry()) != null) {
                String entryName = Util.sanitizePath(entry.getName());
                // Only the entry named exactly "index.html" at the zip root, after sanitizing, is
                // hashed and checked against the SHA.
                boolean check = "index.html".equals(entryName);

                File file = new File(extractDir, entryName);
                // Skips entries whose canonical path leaves the extract folder, such as names
                // containing "..".
                if (!isInsideDir(extractDir, file)) {
                    continue;
                }

                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }

                // Create the directory for the extracted files:
                new File(file.getParent()).mkdirs();

                // Extract file:
                OutputStream out = new FileOutputStream(file);
                try {
                    while (((len = zin.read(data)) > 0)) {
                        out.write(data, 0, len);
                        if (check){
                            md.update(data, 0, len);
                        }
                    }

                    if (check){
                        // On mismatch extraction stops and the URL stays remote; files already
                        // extracted are left for the next call's clearing.
                        if (!Util.toHexString(md.digest()).equalsIgnoreCase(sha)){
                            valid = false;
                            break;
                        }
                    }
                } finally {
                    out.close();
                }
            }
            zin.closeEntry();
            zin.close();

            // Rewrite URL:
            if (valid) {
                File f = new File(extractDir, "index.html");
                // Keeps the original query string from '?' on; a URL without '?' makes
                // substring(-1) throw, which lands in the catch below.
                url = "file://" + f + url.substring(url.indexOf('?'));
            }
        } catch (Exception e){
            // Any failure here, including a missing SHA1 digest or an IOException from
            // isInsideDir, leaves the URL unchanged.
            reportingClient.getReport().logEvent("unzip-error");
            new StringBuilder().append(e);
        } finally {
            // Closes the stream on the exception path as well; closing again after the normal
            // close is harmless.
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                }
            }
        }

        return url;
    }

    /**
     * Comparing canonical paths with a trailing separator means "/x/extract2/f" does not count as
     * inside "/x/extract", and symbolic links are resolved first.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    /**
     * Preloads News in a background thread. News is not shown.
     */
    public void preloadNewsAsync() {
        // Must be called on the UI thread; the quick checks here avoid starting a thread in the
        // common cases.
        Util.ensureUiThread();

        if (isNewsShown() || GridSetup.isAnyDownloadRunning()) {
            return;
        }

        // Preload in a background thread:
        new Thread(){
            public void run() {
                doPreloadNews();
            };
        }.start();
    }

    /**
     * Runs off the UI thread because resolveNewsUrl() may download and unpack over the network;
     * any UI work is posted back.
     */
    synchronized private void doPreloadNews() {
        Util.ensureNotUiThread();

        if (isNewsShown()) {
            return;
        }

        // Unlike canShowNews(), this check cannot be bypassed, and failing it is logged.
        if (!newsState.isIntervalElapsed()) {
            reportingClient.getReport().logEvent("no-imp", "reason", "already-shown-in-this-session");
            return;
        }

        // Re-read the current preferences:
        final SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);

        // A failed eligibility check returns with nothing further logged here, because
        // isEligibleToShow() logs its own reason.
        if (isEligibleToShow(prefs)) {
            boolean hasNewsData = false;
            if (prefs.contains("fullScreenNewsHtmlUrl") || prefs.contains("videoUrl")) {
                if (htmlNewsViewHelper != null) {
                    hasNewsData = true;
                }
            }
            if (!hasNewsData) {
                reportingClient.getReport().logEvent("no-imp", "reason", "no-news-data");
                return;
            }

            if (!Util.isOnline(activity)) {
                reportingClient.getReport().logEvent("no-imp", "reason", "not-on-line");
                return;
            }

            if (newsLoadedCallback != null) {
                newsLoadedCallback.loadingStarted();
            }

            final String url = prefs.getString("fullScreenNewsHtmlUrl", null);
            final String videoUrl = prefs.getString("videoUrl", null);

            // The HTML URL takes priority; the video URL is used only when no HTML URL is stored.
            if (url != null) {
                GridResponse gridResponse = null;
                // load grid response:
                try {
                    gridResponse = Util.readData(activity, "jsonResponse", GridResponse.class);
                } catch (IOException e) {
                }
                // A missing or unreadable stored response gives an empty one whose null SHA makes
                // resolveNewsUrl() return the URL unchanged.
                if (gridResponse == null) {
                    gridResponse = new GridResponse();
                }
                new StringBuilder("gridResponse = ").append(gridResponse);

                final String newUrl = resolveNewsUrl(url, gridResponse.newsContainerSha1);

                // Queued on the reporting log handler and then posted to the UI thread, where the
                // session count is read; ensureUiThread() below asserts that.
                reportingClient.getReport().runOnLogHandler(new Runnable() {
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                StringBuilder urlBuilder = new StringBuilder(newUrl);
                                long newsDownloadedTime = prefs.getLong("newsDownloaded", 0);
                                // -1 means no download time is stored; otherwise this is the age
                                // of the cached News in ms.
                                long cacheDuration = (newsDownloadedTime == 0) ? -1 :
                                    (System.currentTimeMillis() - newsDownloadedTime);

                                boolean rootedDevice = new File("/system/bin/su").exists() ||
                                        new File("/system/xbin/su").exists();

                                // Parameters are joined with '&', so the URL must already carry a
                                // query string, as the rewritten file URL does.
                                urlBuilder.append("&rp=").append(pushNotificationReceived)
                                        .append("&jb=").append(rootedDevice)
                                        .append("&cwifi=").append(Util.isOnWifi(activity))
                                        .append("&crpx=").append(FunNetworks.isUseApps2(activity))
                                        .append("&appStartTs=").append(reportingClient.getReport().appStartTime)
                                        .append("&sessions=");

                                ReportingAPI report = reportingClient.getReport();
                                Util.ensureUiThread();
                                urlBuilder.append(report.sessionCounter.getSessionCount(
                                                report.settings.newsReportingId))
                                        .append("&cacheDuration=").append(cacheDuration);

                                // The reporting URL is added only when it is not empty.
                                if (!reportingClient.getReport().getReportingUrl().equals("")){
                                    urlBuilder.append("&reportingUrl=").append(
                                            reportingClient.getReport().getReportingUrl());
                                }

                                String url = urlBuilder.toString();
                                new StringBuilder("url = ").append(url);

                                htmlNewsViewHelper.preloadHtml(prefs.getString(
                                        "appId", ""), url, newsLoadedCallback);
                            }
                        });
                    }
                });
            } else if (videoUrl != null) {
                final String impUrl = prefs.getString("impUrl", null);
                final String urlFinal = prefs.getString("url", null);

                // The video path skips URL resolution and the extra parameters and goes straight
                // to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        htmlNewsViewHelper.preloadVideo(prefs.getString(
                                "appId", ""), videoUrl, impUrl, urlFinal, newsLoadedCallback);
                    }
                });
            } else {
                reportingClient.getReport().logEvent("no-imp", "reason", "both-urls-are-null");
                return;
            }
        }
    }

    /**
     * @return True, if News is currently shown. False otherwise.
     */
    private boolean isNewsShown() {
        // Reads the same "shown" flag that isEligibleToShow() checks, but without logging.
        SharedPreferences preferences = activity.getSharedPreferences("prefs", 0);
        return preferences.getBoolean("shown", false);
    }

    /**
     * Shared by canShowNews() and doPreloadNews(); each failing check logs its own "no-imp" reason
     * and returns false.
     */
    private boolean isEligibleToShow(SharedPreferences preferences){

        if (GridManager.isGridLoading()){
            reportingClient.getReport().logEvent("no-imp", "reason", "grid-download-in-progress");
            return false;
        }

        String appId = preferences.getString("appId", "");
        // An app whose id is already installed is not promoted.
        if (Util.isAppInstalled(activity, appId)) {
            new StringBuilder("App is already installed; appId=").append(appId);
            reportingClient.getReport().logEvent("no-imp", "reason", "already-installed");
            return false;
        }

        if (preferences.getBoolean("shown", false)){
            reportingClient.getReport().logEvent("no-imp", "reason", "already-shown-020");
            return false;
        }

        long currentTime = System.currentTimeMillis();

        if (freshInstall) {
            // Blocks News for the first hour of the install session, e.g. 20 minutes in gives
            // duration 1,200,000 ms and "first-start".
            if (currentTime - sessionStartTime < SESSION_TIMEOUT_MILLIS) {
                // This is the session, when the app was installed for the first time.
                // News should not be shown here:
                long duration = System.currentTimeMillis() - sessionStartTime;
                reportingClient.getReport().logEvent("no-imp", "reason", "first-start", "duration",
                        "" + duration);
                return false;
            }
        }

        long newsDownloadedTime = preferences.getLong("newsDownloaded", 0);
        // Zero is the default for a missing key, so News that was never downloaded fails here.
        if (newsDownloadedTime <= 0){
            reportingClient.getReport().logEvent("no-imp", "reason", "no-grid-data");
            return false;
        }

        // Do not allow too old news:
        if (System.currentTimeMillis() - newsDownloadedTime > MAX_CACHED_VALID_TIME_MS){
            reportingClient.getReport().logEvent("no-imp", "reason", "too-old");
            return false;
        }

        return true;
    }

    /**
     * Returns the "redirectUrl" query parameter only when its scheme matches the exact custom
     * scheme below; a missing parameter or any other scheme gives null.
     */
    public static String extractWardrobeRedirect(String url){
        String rUrl = Uri.parse( url ).getQueryParameter("redirectUrl");
        if (rUrl != null){
            String scheme = Uri.parse(rUrl).getScheme();
            if (scheme != null && scheme.equals("o7wardrobe")){
                return rUrl;
            }
        }

        return null;
    }

    public void setGotPushNotification(boolean gotPushNotification) {
        pushNotificationReceived = gotPushNotification;
    }

    public void setNewsLoadedCallback(NewsLoadedCallback newsLoadedCallback) {
        this.newsLoadedCallback = newsLoadedCallback;
    }

    /**
     * Assumes a view helper was supplied; with a null helper this call throws
     * NullPointerException, as does onPause().
     */
    public void onResume() {
        this.reportingClient.getReport().logEvent("resume");
        this.htmlNewsViewHelper.onResume();
    }

    public void onPause() {
        this.reportingClient.getReport().logEvent("pause");
        this.htmlNewsViewHelper.onPause();
    }

    /**
     * Holds the one field doPreloadNews() reads from the stored "jsonResponse" data: the SHA-1
     * that names the zip and checks index.html.
     */
    public static class GridResponse implements NonObfuscatable {
        public String newsContainerSha1;

        @Override
        public String toString(){
            String ret = "";
            ret += "newsContainerSha1 = " + newsContainerSha1;
            return ret;
        }
    }
}

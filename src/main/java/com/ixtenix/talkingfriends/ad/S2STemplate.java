/*
 * Manages one cached HTML setup template per type, provider and version, stored under the app's
 * files folder. makeS2STemplate hands out a single instance per key, and each instance has its own
 * handler thread. loadContent posts a task to that thread which fetches the file only when it is
 * missing, or always in debug mode, and then signals through the Content's lock. After the signal,
 * loadContent reads the file and passes its text to Content.loaded, or calls failed. Fetching goes
 * through HttpDownloader, which requests a gzipped copy from each configured base URL until one
 * succeeds.
 */
package com.ixtenix.talkingfriends.ad;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.ixtenix.funnetworks.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.springframework.util.FileCopyUtils;

public class S2STemplate {
    
    private static final String TAG = S2STemplate.class.getName();

    /**
     * Instances keyed by their generated file name; guarded by synchronizing on the map itself in
     * makeS2STemplate.
     */
    private static Map<String, S2STemplate> templates = new HashMap<String, S2STemplate>();

    /**
     * Each instance owns one such thread, started in the constructor; its looper runs posted tasks
     * one after another, so downloads for one template do not overlap.
     */
    private HandlerThread handlerThread = new HandlerThread("s2s-template-download-q-"
            + hashCode());

    private Handler handler;
    
    /**
     * Passed to loadContent; its lock and condition let the background task wake the waiting
     * caller, after which the subclass gets either the file text in loaded or a call to failed.
     */
    public static abstract class Content {
        private Lock lock = new ReentrantLock();
        private Condition cond = lock.newCondition();

        protected abstract void loaded(String content);
        protected void failed() {
        }
    }

    private abstract class Downloader {
        abstract void download();
    }

    private class AssetDownloader extends Downloader {
        void download() {
            try {
                FileCopyUtils.copy(Util.readAsset("s2s/" + makeFileName(), AdManager
                        .getAdManagerCallback().getActivity()), new FileWriter(
                        templateFile));
                new StringBuilder().append("Copied ").append(templateFile);
            } catch (IOException e) {
            }
        }
    }

    private class HttpDownloader extends Downloader {
        void download() {
            List<String> urls = AdManager.getAdManagerCallback().getAdManager().getS2STemplateURLs();
            if (urls != null) {
                // Base URLs are tried in list order and the loop stops at the first that yields a
                // written file; a null list means nothing is attempted.
                for (String url : urls) {
                    if (download010(url)) {
                        break;
                    }
                }
            }
        }

        /*
         * Downloads the gzipped template from the given base URL. Returns true
         * if the template was written to disk.
         */
        boolean download010(String baseUrl) {
            // The base string is concatenated as is, so it must already end with any separator
            // needed before the file name.
            StringBuilder _url = new StringBuilder(baseUrl);
            _url.append(makeFileName() + ".gz");
            HttpClient hc = new DefaultHttpClient();
            try {
                HttpParams params = hc.getParams();
                // Connect and read timeouts both use AdManager.AD_REFRESH_TIMEOUT narrowed to int,
                // in milliseconds.
                HttpConnectionParams.setConnectionTimeout(params,
                        (int) AdManager.AD_REFRESH_TIMEOUT);
                HttpConnectionParams.setSoTimeout(params,
                        (int) AdManager.AD_REFRESH_TIMEOUT);
                new StringBuilder().append("url = ").append(_url);
                HttpResponse res = hc.execute(new HttpGet(_url.toString()));
                StatusLine statusLine = res.getStatusLine();
                new StringBuilder().append("statusLine = ").append(statusLine);
                // Only status 200 can lead to a write; any other status falls through to return
                // false.
                switch (statusLine.getStatusCode()) {
                case HttpStatus.SC_OK:
                    HttpEntity entity = res.getEntity();
                    if (entity != null) {
                        try {
                            byte[] bytes = EntityUtils.toByteArray(entity);
                            if (bytes != null) {
                                // The body is gunzipped in memory and decoded as UTF-8 before a
                                // FileWriter is opened, so a corrupt body throws into the outer
                                // catch and leaves any existing file untouched.
                                InputStream is = new GZIPInputStream(
                                        new ByteArrayInputStream(bytes));
                                try {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    try {
                                        // Reads in chunks of 16 << 10 = 16384 bytes until read
                                        // returns -1.
                                        byte[] buf = new byte[16 << 10];
                                        for (;;) {
                                            int n = is.read(buf, 0, buf.length);
                                            if (n == -1) {
                                                break;
                                            }
                                            baos.write(buf, 0, n);
                                        }
                                        String content = baos
                                                .toString("UTF-8");
                                        new StringBuilder().append("content = ").append(content);
                                        FileCopyUtils.copy(content,
                                                new FileWriter(templateFile));
                                        new StringBuilder().append(
                                                "Copied ").append(templateFile);
                                    } finally {
                                        baos.close();
                                    }
                                } finally {
                                    is.close();
                                }
                                return true;
                            }
                        } finally {
                            // Releases the entity's stream whether or not decoding succeeded.
                            entity.consumeContent();
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                new StringBuilder().append(e);
            } finally {
                // Every call creates its own client, so it is shut down on every path, including
                // the successful return.
                hc.getConnectionManager().shutdown();
            }
            return false;
        }
    }

    /**
     * File under getTemplatesDir named by makeFileName; fixed once construction ends.
     */
    private File templateFile;
    private String type;
    private String adProvider;
    private String version;

    private int nDownloads;

    /**
     * Creation is meant to go through makeS2STemplate so one key maps to one instance. The thread
     * is started before the Handler is built because getLooper needs a started thread to return
     * its looper.
     */
    S2STemplate(String type, String adProvider, String version)
            throws IOException {
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        this.type = type;
        this.adProvider = adProvider;
        this.version = version;
        File templatesDir = getTemplatesDir();
        // The mkdirs result is not checked; the isDirectory test covers both a folder created now
        // and one that already existed.
        templatesDir.mkdirs();
        if (!templatesDir.isDirectory()) {
            throw new IOException("Couldn't create folder " + templatesDir);
        }
        templateFile = new File(templatesDir, makeFileName());
        new StringBuilder().append("templateFile = ").append(templateFile);
    }

    public static S2STemplate makeS2STemplate(String type, String adProvider,
            String version) throws IOException {
        // Lookup and insert share one synchronized block, so two threads asking for the same key
        // get the same instance.
        synchronized (templates) {
            S2STemplate s2sTemplate = templates.get(makeFileName(type,
                    adProvider, version));
            if (s2sTemplate == null) {
                s2sTemplate = new S2STemplate(type, adProvider, version);
                templates.put(makeFileName(type, adProvider, version),
                        s2sTemplate);
            }
            return s2sTemplate;
        }
    }

    // Templates are stored in <files dir>/com.ixtenix.s2s/*.html
    @NonNull
    public static File getTemplatesDir() {
        return new File(AdManager.getAdManagerCallback().getActivity()
                .getFilesDir(), "com.ixtenix.s2s");
    }

    private static String makeFileName(String type, String adProvider,
            String version) {
        // For example ("video", "adx", "3") gives "setup.video-adx.3.html".
        return "setup." + type + "-" + adProvider + "." + version + ".html";

    }

    private String makeFileName() {
        return makeFileName(type, adProvider, version);
    }

    private void download() {
        synchronized (this) {
            new StringBuilder().append("nDownloads = ").append(nDownloads);
            if (nDownloads > 0) {
                return;
            }
            ++nDownloads;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    downloadUsingSelectedMethod();
                }
                finally {
                    synchronized (S2STemplate.this) {
                        --nDownloads;
                    }
                }
            }
        });
    }

    private void downloadUsingSelectedMethod() {
        new HttpDownloader().download();
    }

    private void download010(final Content content) {
        // Runs on this template's handler thread, so loads of one template are serialized; a
        // second load usually finds the file already present and skips downloading unless debug
        // mode is on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // only download if it isn't present on disk, or always in debug mode
                    if (!templateFile.exists() || !templateFile.isFile()) {
                        downloadUsingSelectedMethod();
                    } else if (AdManager.getAdManagerCallback().isInDebugMode()) {
                        downloadUsingSelectedMethod();
                    }
                } finally {
                    // Signalled in finally so the waiting loadContent wakes even if the download
                    // throws.
                    content.lock.lock();
                    try {
                        content.cond.signal();
                    } finally {
                        content.lock.unlock();
                    }
                }
            }
        });
    }

    /**
     * Blocks the calling thread. The caller takes content.lock before posting, and await releases
     * it; the handler task needs the same lock to signal, so the signal cannot arrive before the
     * caller waits. An interrupted wait still goes on to read the file.
     */
    public void loadContent(Content content) {
        content.lock.lock();
        try {
            download010(content);
            content.cond.await();
        } catch (InterruptedException e) {
        } finally {
            content.lock.unlock();
        }
        new StringBuilder().append("Got the template = ").append(templateFile);
        try {
            // Any read failure, including a file that was never downloaded, deletes the file so
            // the next load tries a fresh download, and reports failed instead of loaded.
            content.loaded(Util.streamToString(new FileInputStream(templateFile)));
        } catch (IOException e) {
            synchronized (this) {
                templateFile.delete();
            }
            content.failed();
        }
    }
}

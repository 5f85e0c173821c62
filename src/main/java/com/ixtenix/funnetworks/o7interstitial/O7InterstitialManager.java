/*
 * Fetches interstitial metadata as JSON on a background thread, then hands the creative URL to the
 * view helper on the UI thread for preloading. The creative is preloaded only when the response
 * parses, the promoted app is not installed and the device is online. Before preloading, the URL
 * may be rewritten by the shared static news manager, and it gets device query parameters
 * appended. The callback from setCallback is passed on at each preload, so set it before
 * preloading. canShow succeeds only once the helper's WebView has finished the page.
 */
package com.ixtenix.funnetworks.o7interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONObject;

public class O7InterstitialManager {

    /**
     * Context Activity
     */
    private final Activity activity;

    /**
     * Loaded callback.
     */
    private O7InterstitialLoadedCallback loadedCallback;

    /**
     * O7InterstitialViewHelper
     */
    private final O7InterstitialViewHelper viewHelper;

    /**
     * Static, so every manager shares it; when null, htmlUrl is preloaded as fetched.
     */
    private static SoftNewsManager newsManager;

    private static final String TAG = O7InterstitialManager.class.getName();

    /**
     * Creates new O7InterstitialManager object.
     *
     * @param activity   Activity reference
     * @param viewHelper This object's implementation of O7InterstitialViewHelper
     */
    public O7InterstitialManager(final Activity activity, O7InterstitialViewHelper viewHelper) {
        this.activity = activity;
        this.viewHelper = viewHelper;
    }

    /**
     * Checks if the preloaded ad can be shown.
     *
     * @return If we can show ad or not.
     */
    public final boolean canShow(O7InterstitialData interstitialData) {
        // isPreloaded turns true only after the WebView finishes the page, so this stays false for
        // some time after preloadInterstitialAsync returns.
        return interstitialData != null && interstitialData.htmlUrl != null && viewHelper != null && viewHelper.isPreloaded() && isAppNotInstalled(interstitialData);
    }

    /**
     * Preload effective asynchronously on a background thread
     */
    public void preloadInterstitialAsync(final String assetPrefix, final String contextKey) {
        // Must be called on the UI thread; each call starts a new thread for the network fetch.
        Util.ensureUiThread();

        new Thread() {
            @Override
            public void run() {
                preloadInternal(assetPrefix, contextKey);
            }
        }.start();
    }

    /**
     * Preload effective.
     *
     * @param assetPrefix asset prefix
     * @return Whether the preload was scheduled on the UI thread.
     */
    private synchronized boolean preloadInternal(String assetPrefix, String contextKey) {
        // synchronized makes overlapping background preloads on one manager run one at a time; the
        // async caller ignores the returned flag.
        Util.ensureNotUiThread();

        //
        // Fetch interstitial url first
        //
        final O7InterstitialData interstitialData = fetchInterstitialData(assetPrefix, contextKey);
        boolean result = false;

        // A null appId passes the install check, since isAppNotInstalled treats it as not
        // installed.
        if (interstitialData != null && isAppNotInstalled(interstitialData) && interstitialData.htmlUrl != null && viewHelper != null) {
            if (Util.isOnline(activity)) {
                // The news manager resolves the page using newsContainerSha1; without one, the
                // fetched URL is used unchanged.
                final String url = (newsManager != null) ? newsManager.resolveNewsUrl(interstitialData.htmlUrl, interstitialData.newsContainerSha1) : interstitialData.htmlUrl;

                //
                // Preload
                //

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // jb is true when an su binary exists at either system path.
                        boolean jb = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();

                        StringBuilder sb = new StringBuilder(url);
                        // Each parameter starts with '&', so the resolved URL is expected to
                        // already carry a query string.
                        sb.append("&jb=").append(jb).append("&cwifi=").append(Util.isOnWifi(activity)).append("&crpx=").append(FunNetworks.isUseApps2(activity));
                        // Overwrites htmlUrl on the shared data object, so the helper loads the
                        // extended URL.
                        interstitialData.htmlUrl = sb.toString();
                        viewHelper.preload(interstitialData, loadedCallback);
                    }
                });

                // True means the preload was scheduled on the UI thread, not that the page has
                // loaded.
                result = true;
            }
        }

        return result;
    }

    private boolean isAppNotInstalled(O7InterstitialData interstitialData) {
        // Only a non-null appId that is installed blocks the interstitial.
        if (interstitialData.appId != null && Util.isAppInstalled(activity, interstitialData.appId)) {
            return false;
        }
        return true;
    }

    public void setCallback(O7InterstitialLoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
    }

    private O7InterstitialData fetchInterstitialData(String assetPrefix, String contextKey) {
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Defaults to 0 when no grid download time has been stored.
        long modificationTime = prefs.getLong("lastGridDownload", 0);

        // Construct url
        String urlString = FunNetworks.buildAssetsUrl(assetPrefix, activity, FunNetworks.isUseApps2(activity), modificationTime);

        String referralId = Util.getReferralId(activity);
        if (referralId != null) {
            // The referral id is URL-encoded and appended only when one exists.
            urlString += "&rId=" + URLEncoder.encode(referralId);
        }

        O7InterstitialData interstitialData = null;

        try {
            // Get response
            JSONObject response = RESTClient.fetchJson(urlString, null, false, FunNetworks.getUserAgent());

            // Parse items
            interstitialData = new O7InterstitialData();
            // getString throws when the key is missing, which the catch turns into a null result;
            // the optional fields default to null instead.
            interstitialData.htmlUrl = response.getString("fullScreenNewsHtmlUrl");
            interstitialData.appId = response.optString("appId", null);
            interstitialData.closeUrl = response.optString("closeUrl", null);
            interstitialData.newsContainerSha1 = response.optString("newsContainerSha1", null);
            interstitialData.contextKey = contextKey;

        } catch (Exception e) {
            // Any network or parse failure yields null, which makes preloadInternal skip the
            // preload.
            e.printStackTrace();
            interstitialData = null;
        }

        return interstitialData;
    }

    /**
     * Replaces the resolver for all managers, including preloads already running.
     */
    public static void setNewsManager(SoftNewsManager nm) {
        newsManager = nm;
    }

}

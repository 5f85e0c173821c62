/*
 * Shows a full-screen HTML interstitial in a WebView that is placed into an include container of
 * the activity or of the dialog. preload creates or reuses the WebView and starts loading the
 * creative. O7WebViewClient's first onPageFinished then sets preloaded, copies the close URL,
 * stamps the load time and fires the callback. showInternal inflates the layout, may force
 * portrait, attaches the WebView and records the show time; hideInternal detaches it and restores
 * landscape. Closing by button or back, or any link navigation, calls hideImpl and then destroys
 * the WebView, so each preload is displayed at most once.
 */
package com.ixtenix.funnetworks.o7interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.funnetworks.util.RESTClient;

public abstract class O7InterstitialViewHelper extends AbstractSoftViewHelper {

    private static final String TAG = O7InterstitialViewHelper.class.getName();

    public static final int ANDROID_BUILD_GINGERBREAD = 9;

    public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;

    /**
     * SharedPreferences key in the "prefs" file holding the last show time in epoch milliseconds.
     */
    private static final String KEY_O7INTERSTITIAL_LASTSHOWN = "Interstital.lastO7InterstitialShown";

    private final Activity main;

    /**
     * Resource id of the container, looked up in the dialog when there is one, otherwise in the
     * activity.
     */
    private final int includeID;

    /**
     * volatile so that canShow sees the flag set by the WebView callback whichever thread reads
     * it.
     */
    private volatile boolean preloaded = false;

    /**
     * Set only when the page finishes; while null, close sends no report.
     */
    private String closeUrl;

    /**
     * Created lazily in preload and reused by later preloads until markAsShown destroys it.
     */
    private WebView webView;

    private O7InterstitialLoadedCallback callback;

    /**
     * Makes the page's Init() run after the first layout; showInternal resets it so Init runs
     * again once the view is on screen.
     */
    private boolean jsInitCalled = false;

    /**
     * True only while showInternal's forced portrait is in effect; hideInternal uses it to restore
     * landscape.
     */
    private boolean rotated = false;

    /**
     * Load-finished time; with requestTs and showStartTs it yields the close-report durations.
     */
    private long creativeLoadedTs ;

    private long requestTs;

    private long showStartTs;

    public O7InterstitialViewHelper(Activity a, int o7interstitialIncID) {
        main = a;
        includeID = o7interstitialIncID;
    }

    /**
     * Returns true when a load starts and false when the interstitial is already shown or the data
     * has no htmlUrl; the callback is stored in every case.
     */
    public boolean preload(O7InterstitialData interstitialData, O7InterstitialLoadedCallback callback) {
        this.callback = callback;
        boolean result = false;

        //
        // Already showing?
        //
        if (!isShown()) {
            //
            // Cancel preload
            //
            preloaded = false;
            // Clearing both fields first keeps isPreloaded false, so canShow refuses until the new
            // page finishes.
            closeUrl = null;

            if (interstitialData != null && interstitialData.htmlUrl != null) {
                if (webView == null) {
                    webView = new WebView(main) {
                        @Override
                        protected final void onLayout(boolean changed, int l, int t, int r, int b) {
                            super.onLayout(changed, l, t, r, b);
                            // Runs on the first layout after a reset and on any size change;
                            // posting defers the JavaScript call until layout completes, and its
                            // failures are ignored.
                            if (changed || !jsInitCalled) {
                                jsInitCalled = true;
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            loadUrl("javascript:Init();");
                                        } catch (Exception ignore) {
                                        }
                                    }
                                });
                            }
                        }
                    };
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // From API 11, the WebView is drawn with a software layer.
                        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    webView.getSettings().setJavaScriptEnabled(true);
                }
                // A new client per preload makes onPageFinished report this load's data.
                webView.setWebViewClient(new O7WebViewClient(interstitialData));
                requestTs   = System.currentTimeMillis();
                // requestTs goes both into the URL and into the dtLoad measurement.
                webView.loadUrl(interstitialData.htmlUrl + "&requestTs=" + requestTs);
                result = true;
            }
        }

        return result;
    }

    /**
     * Destroying and nulling the WebView makes the next preload build a fresh one; the reset flags
     * make canShow false again.
     */
    private void markAsShown() {
        webView.destroy();
        webView = null;
        preloaded = false;
        closeUrl = null;
    }

    @Override
    protected void showInternal() {
        // If not preloaded skip.
        if (!preloaded) {
            // reportWontShow does nothing here, so this only skips unless a subclass overrides it.
            reportWontShow();
            return;
        }

        ViewGroup o7interstitialInclude;
        if(getDialog() == null) {
            o7interstitialInclude = (ViewGroup) main.findViewById(includeID);
        } else {
            o7interstitialInclude = (ViewGroup) getDialog().findViewById(includeID);
        }

        //
        // Already showing?
        //
        if (o7interstitialInclude.getChildCount() > 0) {
            // Existing children mean the layout is already inflated, so the interstitial counts as
            // showing.
            reportWontShow();
            return;
        }

        // Set orientation
        if (main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && main.getString(R.string.scaleFactor).equals("1.0")) {
            // Portrait is forced only in landscape when the scaleFactor string equals "1.0";
            // rotated records it for the undo.
            rotated = true;
            main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Inflate layout to look up interstitial objects
        if (getDialog() == null) {
            main.getLayoutInflater().inflate(R.layout.news_html_fullscreen, o7interstitialInclude);
        } else {
            getDialog().getLayoutInflater().inflate(R.layout.news_html_fullscreen, o7interstitialInclude);
        }
        // Final copy so the delayed runnable can capture the container.
        final ViewGroup o7interstitialIncCopy = o7interstitialInclude;
        showStartTs = System.currentTimeMillis();

        // Prepare close button
        o7interstitialInclude.findViewById(R.id.closeNewsHtml).setVisibility(View.GONE);
        // The close button starts hidden and calls close when a touch is released on it.
        o7interstitialInclude.findViewById(R.id.closeNewsHtml).setOnTouchListener(
                new ButtonOnActionTouchListener() {
                    @Override
                    public void onRelease(View v, MotionEvent event) {
                        super.onRelease(v, event);
                        close();
                    }
                }
        );

        // Delay showing close button
        o7interstitialInclude.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 1000 ms the button appears only if the interstitial is still shown and its
                // view still exists, since hiding removes the inflated layout.
                if (isShown() && o7interstitialIncCopy != null && o7interstitialIncCopy.findViewById(R.id.closeNewsHtml) != null) {
                    o7interstitialIncCopy.findViewById(R.id.closeNewsHtml).setVisibility(View.VISIBLE);
                }
            }
        }, 1000L);

        //
        // Set view full screen
        //
        jsInitCalled = false;
        // Without the placeholder there is nowhere to attach the WebView.
        ViewGroup webViewTable = (ViewGroup) o7interstitialInclude.findViewById(R.id.newsWebViewPlaceholder);
        if (webViewTable == null) {
            reportWontShow();
            return;
        }

        // In landscape with any other scaleFactor, the placeholder width becomes two thirds of the
        // display height, e.g. a height of 720 px gives 480 px; the cast needs a RelativeLayout
        // parent.
        if (main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !main.getString(R.string.scaleFactor).equals("1.0")) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webViewTable
                    .getLayoutParams();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            main.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            params.width = Math
                    .round(displayMetrics.heightPixels * (2f / 3f));
            webViewTable.setLayoutParams(params);
        }

        // Set webViewTable views full screen
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // The WebView is null after a close or a link tap until the next preload.
        if (webView == null) {
            reportWontShow();
            return;
        }

        webViewTable.addView(webView, params);

        //
        // Make interstitial visible
        //
        o7interstitialInclude.setVisibility(View.VISIBLE);

        // The show time is saved before the shown hook runs.
        setLastAdShown();

        notifyO7InterstitialShown();
    }

    /**
     * No-op hook for skipped shows; subclasses may override it.
     */
    public void reportWontShow() {

    }

    @Override
    protected void hideInternal() {
        // Set orientation
        if (rotated) {
            rotated = false;
            // Restores landscape that follows the sensor from API 9, and fixed landscape below it.
            if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) {
                // It's safe to use SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                // because SCREEN_ORIENTATION_SENSOR_LANDSCAPE was only
                // defined in API level 9
                main.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                // For API level < 9 use SCREEN_ORIENTATION_LANDSCAPE
                main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        ViewGroup o7interstitialInclude;
        if(getDialog() == null) {
            o7interstitialInclude = (ViewGroup) main.findViewById(includeID);
        } else {
            o7interstitialInclude = (ViewGroup) getDialog().findViewById(includeID);
        }

        // Remove webView to not be destroyed
        ViewGroup webViewPlaceholder = (ViewGroup) o7interstitialInclude.findViewById(R.id.newsWebViewPlaceholder);
        if (webViewPlaceholder != null) {
            webViewPlaceholder.removeView(webView);
        }

        o7interstitialInclude.setVisibility(View.GONE);
        // Removes the inflated layout, so the next showInternal passes its already-showing check.
        if (o7interstitialInclude.getChildCount() > 0) {
            o7interstitialInclude.removeAllViews();
        }

        notifyO7InterstitialHidden();
    }

    /**
     * Implemented by subclasses to hide the interstitial; close and link taps call it before the
     * WebView is destroyed.
     */
    public abstract void hideImpl();

    public boolean isPreloaded() {
        return preloaded;
    }

    @Override
    public boolean canShowInternal() {
        return true;
    }

    @Override
    protected void cancelInternal() {

    }

    @Override
    protected boolean onBackPressedInternal() {
        // Back always closes the interstitial and reports the event as consumed.
        close();
        return true;
    }

    /** Hides the interstitial, reports its close with its timings and allows the next one. */
    private void close() {
        hideImpl();

        // Durations in ms, e.g. request at 1000, load at 1800, show at 5000 and close at 9000 give
        // dtLoad=800, dtWait=3200, dtClose=4000.
        if(closeUrl != null) {
            final String urlDtLoad = closeUrl + "&dtClose=" + (System.currentTimeMillis() - showStartTs) + "&dtWait=" + (showStartTs - creativeLoadedTs) + "&dtLoad=" + (creativeLoadedTs - requestTs);
            // The report is queued on QueueDispatcher rather than sent inline; its failures are
            // only printed.
            QueueDispatcher.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        RESTClient.get(urlDtLoad);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // We can allow O7Interstitial again...
        markAsShown();
    }

    private void setLastAdShown() {
        SharedPreferences prefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_O7INTERSTITIAL_LASTSHOWN, System.currentTimeMillis());
        // commit writes synchronously, so the value is stored before the show continues.
        editor.commit();
    }

    /**
     * Returns 0 when no interstitial has been shown yet.
     */
    public static long getLastAdShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getLong(KEY_O7INTERSTITIAL_LASTSHOWN, 0);
    }

    protected void notifyO7InterstitialShown() {

    }

    protected void notifyO7InterstitialHidden() {

    }

    public boolean isRotated() {
        return rotated;
    }

    /**
     * Bound to one preload's data, so callbacks report the creative that actually loaded.
     */
    private class O7WebViewClient extends WebViewClient {

        private O7InterstitialData data;

        public O7WebViewClient(O7InterstitialData interstitialData) {
            this.data = interstitialData;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            String newUrl;
            if (url.startsWith("o7urlhttp://")) {
                newUrl = url.replace("o7urlhttp://", "http://");
            } else {
                newUrl = url;
            }

            // Any navigation from the page hides and destroys the interstitial and opens the URL
            // through ActionUtils; returning true keeps the WebView from loading it.
            hideImpl();
            markAsShown();

            ActionUtils.openUri(main, Uri.parse(newUrl));

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the first finished load marks the interstitial as preloaded
            if (!preloaded) {
                preloaded = true;
                // closeUrl is copied only now, so a close before the load finishes sends no
                // report.
                closeUrl = data.closeUrl;
                creativeLoadedTs = System.currentTimeMillis();
                if (callback != null) {
                    callback.onInterstitialLoaded(data);
                }
            }
        }
    }
}

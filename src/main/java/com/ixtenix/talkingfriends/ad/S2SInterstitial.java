/*
 * Fetches a server-to-server interstitial ad and shows it in an MRAID interstitial view. A
 * background thread runs the provider's template script, which calls back through a JavaScript
 * interface to either store the ad HTML for later or build the view at once. The loaded, content,
 * mraidView and adLoadedIntoWebView fields decide whether showAd may display. Showing posts to the
 * main-thread handler and fires the impression beacons. MRAID listener callbacks pause and resume
 * the host once per ad, and native-feature requests go to a provider that opens links in a
 * built-in or external browser.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import o7.org.nexage.sourcekit.mraid.MRAIDInterstitial;
import o7.org.nexage.sourcekit.mraid.MRAIDInterstitialListener;
import o7.org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDHtmlProcessor;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDLog;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import o7.org.nexage.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;

public class S2SInterstitial extends BaseInterstitial.BaseAd implements
        S2SProtocol.JSCallback,
        MRAIDInterstitialListener,
        MRAIDNativeFeatureListener {
    private static final String TAG = S2SInterstitial.class.getName();

    protected Interstitial interstitial;
    protected String adProvider;
    protected String version;
    protected String params;
    /**
     * Stays null when the template cannot be read, in which case the constructor disables this ad.
     */
    private S2STemplate template;
    /**
     * Set by the template script and fired later with userAgent: click trackers on a browser open,
     * impression trackers on each show.
     */
    private String[] clickTrackers;
    private String[] impressionTrackers;
    private String beacon;
    private String userAgent;
    /**
     * Set by the script; only when both width and height are positive do they replace the fallback
     * size in loadActualAd.
     */
    private int requestedWidthDp;
    private int requestedHeightDp;
    /**
     * Zero means the script set no value, so getFingerPrint falls back to the per-provider value.
     */
    private int fingerPrint;
    /**
     * When set, mraidInterstitialLoaded ignores the view's load signal, and only o7AdLoaded from
     * the page marks the ad loaded.
     */
    private boolean useCustomLoadedSignal;


    /**
     * HTML from storeAd; when this is set and no view exists yet, displayAd builds the view at
     * show time.
     */
    private String content;
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();
    private MRAIDInterstitial mraidView;

    /**
     * Bound to the main looper; every view creation, show and expire is posted through it.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private boolean adLoadedIntoWebView;
    /**
     * Set once by loadCancelled and never cleared, after which displayAd always returns false.
     */
    private boolean loadCancelled;
    private MRAIDNativeFeatureProvider nativeFeatureProvider;

    // runtime stats
    private int loaded;
    /**
     * Counters with post-increment checks, so only the first show and the first hide run the host
     * pause and resume bookkeeping.
     */
    private int shown;
    private int hidden;

    /**
     * Hides the view on back press and returns true to report the press as consumed; it needs
     * mraidView to be non-null.
     */
    BaseAdManager.OnBackPressedListener bpl =
            new BaseAdManager.OnBackPressedListener() {
        public boolean onBackPressed() {
            mraidView.hide();

            return true;
        }
    };

    public S2SInterstitial(Interstitial i, String adProvider, String v, String params) {
        i.super();

        interstitial = i;
        this.adProvider = adProvider;
        this.params = params;
        version = v;

        // A template read failure disables the ad but construction continues, so template may be
        // null.
        try {
            template = S2STemplate.makeS2STemplate("interstitial", adProvider, version);
        }
        catch (IOException e) {
            disable();
        }

        // A copy of the supported native features is handed to the manager as the features that
        // need no permission.
        ArrayList<String> permissionlessFeatures =
                new ArrayList<String>(Arrays.asList(S2SAdProvider.SUPPORTED_NATIVE_FEATURES));

        MRAIDNativeFeatureManager mraidNativeFeatureManager =
                new MRAIDNativeFeatureManager(i.adManagerCallback.getActivity(),
                                              permissionlessFeatures
        );

        nativeFeatureProvider =
             new MRAIDNativeFeatureProvider(i.adManagerCallback.getActivity(),
                                            mraidNativeFeatureManager) {
                {
                    isInterstitial = true;
                }

                @Override
                public void openBrowser(String url) {
                    // With the built-in browser, the current fingerprint is stored into the field
                    // before opening, so an explicit or fallback value stays fixed from then on.
                    if (S2SAdProvider.useBuiltInBrowser()) {
                        fingerPrint = S2SInterstitial.this.getFingerPrint();

                        super.openBrowser(url);
                    }
                    else {
                        // Otherwise the URL goes to any app that handles a VIEW intent.
                        S2SInterstitial.this.interstitial.adManagerCallback.getActivity().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
            };
    }

    @Override
    public S2SInterstitial newInstance() {
        // Builds a fresh instance from the constructor arguments only; load state, content and
        // view are not carried over.
        return new S2SInterstitial(interstitial, adProvider, version, params);
    }

    private String getParams() {
        return params;
    }

    @Override
    public void adLoaded() {
        // The first call moves loaded from 0 to 1 and reports to the base class. Later calls come
        // from the view finishing a load at show time, and they show that view on the main thread
        // if its check passes.
        if (loaded == 0) {
            ++loaded;

            super.adLoaded();
        }
        else { // secondary load: show the already loaded view if it can be shown
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (mraidView.a.canShow()) {
                        mraidView.show();
                    }
                }
            }, 0L);
        }
    }

    /**
     * Stores the HTML without building a view, then reports the ad as loaded.
     */
    private void setContent(String content) {
        this.content = content;

        adLoaded();
    }

    @Override
    public void fetchAd() {
        // Runs on a new thread because fetching the template content waits up to the refresh
        // timeout.
        new Thread() {
            public void run() {
                fetchAd010();
            }
        }.start();
    }

    private void fetchAd010() {
        String actjs = S2SVideoManager.getTemplateContent(
                                  AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT,
                                  template);

        // No template content within the timeout is reported as failure code 3.
        if (actjs == null) {
            adFailed(3);

            return;
        }

        // Cleared so that a beacon from an earlier fetch is not fired for this one.
        beacon = null;

        S2SProtocol.execJS(
            interstitial.adManagerCallback.getActivity(), actjs,
            new S2SProtocol.JSInterface(this) {
                {
                    // Pinned here and unpinned in destroy, so the two calls always pair up for
                    // each interface.
                    S2SProtocol.pinJSInterface(this);
                }

                @JavascriptInterface
                public void loadAd(final String inlinead) {
                    qhandler.post(new Runnable() {
                            public void run() {
                                // A rejected ad HTML is turned into the same failure path the
                                // script can call directly.
                                if (!S2SInterstitial.this.loadActualAd(inlinead)) {
                                    fail();
                                }
                            }
                    });
                }

                @JavascriptInterface
                public void storeAd(final String inlinead) {
                    qhandler.post(new Runnable() {
                            public void run() {
                                S2SInterstitial.this.setContent(inlinead);
                            }
                    });
                }

                @JavascriptInterface
                public void fail() {
                    // Reports failure code 3 and then finishes the interface.
                    S2SInterstitial.this.adFailed(3);
                    finish();
                }

                @JavascriptInterface
                public String getParams() {
                    return S2SInterstitial.this.getParams();
                }

                @JavascriptInterface
                public void setBeacon(String str) {
                    S2SInterstitial.this.beacon = str;

                    S2SInterstitial.this.userAgent = userAgent;
                }

                @JavascriptInterface
                public void setClickTrackers(String[] trackers) {
                    S2SInterstitial.this.userAgent = userAgent;
                    S2SInterstitial.this.clickTrackers = trackers;
                }

                @JavascriptInterface
                public void setImpressionTrackers(String[] trackers) {
                    S2SInterstitial.this.userAgent = userAgent;
                    S2SInterstitial.this.impressionTrackers = trackers;
                }

                @Override
                protected void destroy() {
                    super.destroy();

                    S2SProtocol.unpinJSInterface(this);
                }

                @JavascriptInterface
                public void setFingerPrint(int fprint) {
                    S2SInterstitial.this.fingerPrint = fprint;
                }

                @JavascriptInterface
                public void useCustomLoadedSignal() {
                    S2SInterstitial.this.useCustomLoadedSignal = true;
                }

                @JavascriptInterface
                public void setWidth(int width) {
                    S2SInterstitial.this.requestedWidthDp = width;
                }

                @JavascriptInterface
                public void setHeight(int height) {
                    S2SInterstitial.this.requestedHeightDp = height;
                }

                @JavascriptInterface
                public String getName() {
                    return S2SInterstitial.this.adProvider;
                }
            }
        );
    }

    @Override
    public boolean showAd() {
        boolean result = false;

        // Allowed once loaded, unless a view built from stored content has not yet finished
        // loading. With stored content and no view, display proceeds; after a direct loadAd,
        // content is null and display proceeds.
        if (loaded != 0 &&
                (content == null || mraidView == null || adLoadedIntoWebView)) {
            result = displayAd();

            // A failed display clears the interstitial's shown flag.
            if (!result) {
                interstitial.resetShownFlag();
            }
        }

        return result;
    }

    @Override
    public boolean haveAd() {
        return loaded > 0;
    }

    private String getUserID() {
        return Util.getUdid(interstitial.adManagerCallback.getActivity());
    }

    private boolean loadActualAd(final String inlinead) {
        boolean result;

        // If this processor call returns null the HTML is rejected and no view is created.
        if (MRAIDHtmlProcessor.a(inlinead) == null) {
            result = false;
        }
        else {
            // True only means the HTML was accepted; the view is created later on the main thread,
            // so mraidView may still be null on return.
            result = true;

            handler.post(new Runnable() {
                    public void run() {
                        if (interstitial.adManagerCallback.isInDebugMode()) {
                            MRAIDLog.setLoggingLevel(MRAIDLog.LOG_LEVEL.verbose);
                        }    
                        else {
                            MRAIDLog.setLoggingLevel(MRAIDLog.LOG_LEVEL.error);
                        }

                        mraidView = new MRAIDInterstitial(
                            interstitial.adManagerCallback.getActivity(), null,
                            inlinead,
                            S2SAdProvider.SUPPORTED_NATIVE_FEATURES,
                            S2SInterstitial.this,
                            S2SInterstitial.this,
                            S2SInterstitial.this);
                        mraidView.setFingerPrint(getFingerPrint());

                        int w, h;
                        // With no size from the script, a screen width of 800 gives 768x1024 dp
                        // and a width of 360 gives 320x480 dp.
                        if (requestedWidthDp > 0 && requestedHeightDp > 0) {
                            w = requestedWidthDp;
                            h = requestedHeightDp;
                        }
                        else { // fall back to a standard size that fits the screen
                            if (getScreenWidth() >= 768) {
                                w = 768;
                            }
                            else {
                                w = 320;
                            }

                            if (w == 768) {
                                h = 1024;
                            }
                            else {
                                h = 480;
                            }
                        }
                        // Converted to pixels and truncated, for example 320 dp at a DPI of 2.0
                        // gives 640.
                        mraidView.setWidth((int) (w * getDPI()));
                        mraidView.setHeight((int) (h * getDPI()));
                    }
            });
        }

        return result;
    }

    private void fireBeacons() {
        // The beacon is fired only when the script set one; impression trackers are passed on as
        // they are.
        if (beacon != null) {
            S2SAdProvider.fireURL(beacon, userAgent);
        }

        S2SAdProvider.fireImpressionTrackers(impressionTrackers, userAgent);
    }

    private boolean displayAd() {
        boolean result = false;

        if (!loadCancelled) {
            // An existing view is shown directly; otherwise one is built from the stored content
            // under a load timer.
            if (mraidView != null) {
                handler.post(new Runnable() {
                    public void run() {
                        mraidView.setupDlg();
                        mraidView.show();

                        fireBeacons();
                    }
                });

                result = true;
            }
            else {
                // The timer starts before the view is built, so cancelLoad runs once the
                // configured wait time ends.
                startProgressBarTimer();

                if (loadActualAd(content)) {
                    handler.post(new Runnable() {
                            public void run() {
                                mraidView.setupDlg();
                                // Only the host pause bookkeeping runs here; the view itself is
                                // shown later when it reports loaded and adLoaded takes its
                                // secondary branch.
                                mraidInterstitialShow(mraidView);

                                fireBeacons();
                            }
                    });

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Reads the stored "jsonResponse" data for the wait time; on a read error the default of 5
     * seconds gives 5000 ms.
     */
    private long getLoadWaitTime() {
        Activity a = interstitial.adManagerCallback.getActivity();
        S2SParams p = new S2SParams();

        try {
            p = Util.readData(a, "jsonResponse", S2SParams.class);
        }
        catch (IOException e) {
            // keep the defaults
        }

        return p.ad.s2sWebViewLoadWaitTimeSeconds * 1000;
    }

    /**
     * The public field names give the shape that Util.readData fills from the stored data.
     */
    private static class S2SParams implements NonObfuscatable {
        public Ad ad;

        public S2SParams() {
            ad = new Ad();
        }

        public static class Ad implements NonObfuscatable {
            public long s2sWebViewLoadWaitTimeSeconds;

            public Ad() {
                s2sWebViewLoadWaitTimeSeconds = 5L;
            }
        }
    }
 
    private void startProgressBarTimer() {
        final long timeout = getLoadWaitTime();

        // After the wait time the load is cancelled if a view exists.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mraidView != null) {
                    mraidView.cancelLoad();
                }
            }
        }, timeout);
    }

    @Override
    public String getName() {
        return super.getName() + "-" + adProvider;
    }

    // mraid
    public void mraidInterstitialLoaded(
            MRAIDInterstitial mraidInterstitial, String url) {
        // Ignored when the page will send its own signal through o7AdLoaded.
        if (!useCustomLoadedSignal) {
            adLoaded();

            adLoadedIntoWebView = true;
        }
    }

    public void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial) {
        // Only the first call, when shown is 0, disables the menu and soft-pauses the host.
        if (shown++ <= 0) {
            BaseAdManager.AdManagerCallback ac = interstitial.adManagerCallback;

            ac.incMenuDisabled();
            ac.softPause();
        }
    }

    public void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial) {
        // On the first hide, resetting loaded makes haveAd false again before the host is resumed
        // and the close is logged.
        if (hidden++ <= 0) {
            loaded = 0;

            BaseAdManager.AdManagerCallback ac = interstitial.adManagerCallback;

            ac.decMenuDisabled();
            ac.softResume();

            logClosedEvent();
        }
    }

    public void expire() {
        super.expire();

        // The view is expired on the main thread, and only if it was created.
        handler.post(new Runnable() {
            public void run() {
                if (mraidView != null) {
                    mraidView.expire();
                }
            }
        });
    }

    /**
     * Marks the load as cancelled, then runs the same hide bookkeeping as a close; mraidView may
     * still be null and is only passed along.
     */
    public void loadCancelled() {
        loadCancelled = true;

        interstitial.resetShownFlag();

        mraidInterstitialHide(mraidView);
    }

    public void mraidNativeFeatureCallTel(String url) {
        nativeFeatureProvider.callTel(url);
    }

    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
        nativeFeatureProvider.createCalendarEvent(eventJSON);
    }

    public void mraidNativeFeaturePlayVideo(String url) {
        nativeFeatureProvider.playVideo(url);
    }

    public void mraidNativeFeatureOpenBrowser(String url) {
        // Opening the browser also fires the click trackers, hides the view and logs the click.
        nativeFeatureProvider.openBrowser(url);

        S2SAdProvider.fireClickTrackers(clickTrackers, userAgent);

        mraidView.hide();

        logClickedEvent();
    }

    public void mraidNativeFeatureStorePicture(String url) {
        nativeFeatureProvider.storePicture(url);
    }

    public void mraidNativeFeatureSendSms(String url) {
        nativeFeatureProvider.sendSms(url);
    }

    /**
     * Interstitials have no fixed ad size, so both size getters throw.
     */
    public int getAdWidth() {
        throw new RuntimeException("Not applicable to interstitials.");
    }

    public int getAdHeight() {
        throw new RuntimeException("Not applicable to interstitials.");
    }

    public int getScreenWidth() {
        return interstitial.adManagerCallback.getAdManager().getScreenWidthLP(); 
    }

    public int getScreenHeight() {
        return interstitial.adManagerCallback.getAdManager().getScreenHeightLP(); 
    }

    public float getDPI() {
        return interstitial.adManagerCallback.getAdManager().getDPI();
    }

    /**
     * An explicit fingerprint from the script wins; otherwise one is derived from "s2s:" plus the
     * provider name.
     */
    private int getFingerPrint() {
        if (fingerPrint != 0) {
            return fingerPrint;
        }

        return Interstitial.getFingerPrint("s2s:" + adProvider);
    }

    @JavascriptInterface
    public void o7AdLoaded() {
        adLoaded();

        adLoadedIntoWebView = true;
    }

    @JavascriptInterface
    public void o7AdFailed() {
        adFailed(3);
    }
};

// vim:ts=4:et

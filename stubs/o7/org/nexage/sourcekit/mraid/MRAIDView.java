/*
 * Stand-in for the MRAID/VAST library's (o7.org.nexage.sourcekit) MRAID ad view: a RelativeLayout hosting a
 * WebView with the ad's markup (made ready by MRAIDHtmlProcessor) and the bridge of the page's mraid object.
 * The loaded page gets the MRAID state "default" and is reported (mraidViewLoaded). mraid.expand() moves the
 * page into a full-screen dialog (mraidViewExpand) until mraid.close(), back or its close button
 * (mraidViewClose); mraid.resize() asks the listener. mraid.open() ("tel:" and "sms:" URLs as such), the other
 * native calls and taps on the loaded page's links go to the native feature listener.
 */
package o7.org.nexage.sourcekit.mraid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import o7.org.nexage.sourcekit.mraid.internal.MRAIDHtmlProcessor;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDLog;

public class MRAIDView extends RelativeLayout {
    private final WebView webView;
    private final MRAIDViewListener viewListener;
    private final MRAIDNativeFeatureListener nativeFeatureListener;
    private final String[] supportedNativeFeatures;
    private final boolean interstitial;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Dialog expandedDialog;
    int fingerPrint;
    private boolean loaded;
    private boolean destroyed;

    public MRAIDView(Context context, String baseURL, String data, String[] supportedNativeFeatures,
            MRAIDViewListener viewListener, MRAIDNativeFeatureListener nativeFeatureListener) {
        this(context, baseURL, data, supportedNativeFeatures, viewListener, nativeFeatureListener, null, false);
    }

    MRAIDView(Context context, String baseURL, String data, String[] supportedNativeFeatures,
            MRAIDViewListener viewListener, MRAIDNativeFeatureListener nativeFeatureListener,
            Object jsInterface, boolean interstitial) {
        super(context);
        this.viewListener = viewListener;
        this.nativeFeatureListener = nativeFeatureListener;
        this.supportedNativeFeatures = supportedNativeFeatures;
        this.interstitial = interstitial;
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Bridge(), "mraidBridge");
        if (jsInterface != null) {
            webView.addJavascriptInterface(jsInterface, "o7s2s");
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (loaded || destroyed) {
                    return;
                }
                loaded = true;
                StringBuilder features = new StringBuilder();
                for (String feature : MRAIDView.this.supportedNativeFeatures) {
                    features.append(features.length() == 0 ? "'" : ",'").append(feature).append('\'');
                }
                view.loadUrl("javascript:mraid._init('" + (MRAIDView.this.interstitial ? "interstitial" : "inline")
                        + "',[" + features + "]);");
                MRAIDLog.d(tag(), "loaded " + url);
                MRAIDView.this.viewListener.mraidViewLoaded(MRAIDView.this, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!loaded) {
                    return false;
                }
                MRAIDView.this.nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
                return true;
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.loadDataWithBaseURL(baseURL, MRAIDHtmlProcessor.a(data), "text/html", "UTF-8", null);
    }

    /** The class that names this view in the log. */
    protected Class getRelevantClass() {
        return getClass();
    }

    private String tag() {
        return getRelevantClass().getSimpleName();
    }

    public WebView getCurrentWebView() {
        return webView;
    }

    /** The fingerprint shown as a bar code while the ad fills the screen. */
    public void setFingerPrint(int fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    /** True once the page has loaded, until the view is destroyed. */
    public boolean canShow() {
        return loaded && !destroyed;
    }

    public void destroy() {
        if (destroyed) {
            return;
        }
        if (expandedDialog != null) {
            close();
        }
        destroyed = true;
        webView.stopLoading();
        webView.destroy();
    }

    private void state(String state) {
        if (!destroyed) {
            webView.loadUrl("javascript:mraid._state('" + state + "');");
        }
    }

    private void expand() {
        if (interstitial || expandedDialog != null || destroyed) {
            return;
        }
        removeView(webView);
        RelativeLayout root = new RelativeLayout(getContext());
        root.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addCloseAndFingerPrint(root, fingerPrint, new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        expandedDialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        expandedDialog.setContentView(root);
        expandedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                close();
            }
        });
        expandedDialog.show();
        state("expanded");
        viewListener.mraidViewExpand(this);
    }

    private void close() {
        if (expandedDialog == null) {
            if (interstitial && !destroyed) {
                viewListener.mraidViewClose(this);
            }
            return;
        }
        expandedDialog.dismiss();
        expandedDialog = null;
        ((ViewGroup) webView.getParent()).removeView(webView);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        state("default");
        viewListener.mraidViewClose(this);
    }

    private void resize(int width, int height, int offsetX, int offsetY) {
        if (destroyed || expandedDialog != null) {
            return;
        }
        if (!viewListener.mraidViewResize(this, width, height, offsetX, offsetY)) {
            MRAIDLog.d(tag(), "resize refused");
            webView.loadUrl("javascript:mraid._error('resize refused','resize');");
            return;
        }
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            float density = getResources().getDisplayMetrics().density;
            lp.width = (int) (width * density);
            lp.height = (int) (height * density);
            setLayoutParams(lp);
        }
        state("resized");
    }

    /** Adds a close button at the top right and the fingerprint's bars (1 black, 0 white) at the bottom right. */
    static void addCloseAndFingerPrint(RelativeLayout root, int fingerPrint, OnClickListener onClose) {
        Button close = new Button(root.getContext());
        close.setText("Close");
        close.setOnClickListener(onClose);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_TOP);
        lp.addRule(ALIGN_PARENT_RIGHT);
        root.addView(close, lp);
        if (fingerPrint <= 0) {
            return;
        }
        int bits = 32 - Integer.numberOfLeadingZeros(fingerPrint);
        LinearLayout bars = new LinearLayout(root.getContext());
        for (int i = bits - 1; i >= 0; i--) {
            View bar = new View(root.getContext());
            bar.setBackgroundColor((fingerPrint >> i & 1) == 1 ? Color.BLACK : Color.WHITE);
            bars.addView(bar, new LinearLayout.LayoutParams(8, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        lp = new LayoutParams(8 * bits, 16);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(ALIGN_PARENT_RIGHT);
        root.addView(bars, lp);
    }

    /** The page's mraid object calls these on a JS thread; they run on the main thread. */
    private class Bridge {
        private void post(Runnable r) {
            handler.post(r);
        }

        @JavascriptInterface
        public void open(final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (url.startsWith("tel:")) {
                        nativeFeatureListener.mraidNativeFeatureCallTel(url);
                    } else if (url.startsWith("sms:")) {
                        nativeFeatureListener.mraidNativeFeatureSendSms(url);
                    } else {
                        nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
                    }
                }
            });
        }

        @JavascriptInterface
        public void close() {
            post(new Runnable() {
                @Override
                public void run() {
                    MRAIDView.this.close();
                }
            });
        }

        @JavascriptInterface
        public void expand() {
            post(new Runnable() {
                @Override
                public void run() {
                    MRAIDView.this.expand();
                }
            });
        }

        @JavascriptInterface
        public void resize(final int width, final int height, final int offsetX, final int offsetY) {
            post(new Runnable() {
                @Override
                public void run() {
                    MRAIDView.this.resize(width, height, offsetX, offsetY);
                }
            });
        }

        @JavascriptInterface
        public void playVideo(final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    nativeFeatureListener.mraidNativeFeaturePlayVideo(url);
                }
            });
        }

        @JavascriptInterface
        public void storePicture(final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    nativeFeatureListener.mraidNativeFeatureStorePicture(url);
                }
            });
        }

        @JavascriptInterface
        public void createCalendarEvent(final String eventJSON) {
            post(new Runnable() {
                @Override
                public void run() {
                    nativeFeatureListener.mraidNativeFeatureCreateCalendarEvent(eventJSON);
                }
            });
        }
    }
}

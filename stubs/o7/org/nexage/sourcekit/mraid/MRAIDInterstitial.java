/*
 * Stand-in for the MRAID/VAST library's (o7.org.nexage.sourcekit) MRAID interstitial: an MRAIDView (field a)
 * that loads the ad at once, with the given JS interface object added to its WebView as "o7s2s", and a
 * dialog over the activity that shows it. setupDlg() opens the dialog with a progress bar, show() puts the
 * ad in its place (mraidInterstitialShow); the close button, back or mraid.close() hide it
 * (mraidInterstitialHide). cancelLoad() and expire() drop an ad that is not shown yet; cancelLoad() reports
 * loadCancelled().
 */
package o7.org.nexage.sourcekit.mraid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class MRAIDInterstitial {
    /** The ad's view; canShow() once its page has loaded. */
    public final MRAIDView a;
    private final Context context;
    private final MRAIDInterstitialListener listener;
    private Dialog dialog;
    private ProgressBar progress;
    private int width;
    private int height;
    private boolean shown;
    private boolean hidden;

    public MRAIDInterstitial(Context context, String baseUrl, String data, String[] supportedNativeFeatures,
            MRAIDInterstitialListener listener, MRAIDNativeFeatureListener nativeFeatureListener,
            Object jsInterface) {
        this.context = context;
        this.listener = listener;
        a = new MRAIDView(context, baseUrl, data, supportedNativeFeatures, new MRAIDViewListener() {
            @Override
            public void mraidViewLoaded(MRAIDView mraidView, String url) {
                MRAIDInterstitial.this.listener.mraidInterstitialLoaded(MRAIDInterstitial.this, url);
            }

            @Override
            public void mraidViewExpand(MRAIDView mraidView) {
            }

            @Override
            public void mraidViewClose(MRAIDView mraidView) {
                hide();
            }

            @Override
            public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
                return false;
            }

            @Override
            public void loadCancelled() {
            }
        }, nativeFeatureListener, jsInterface, true);
    }

    public void setFingerPrint(int fingerPrint) {
        a.setFingerPrint(fingerPrint);
    }

    /** The ad's width in pixels (0: the screen's). */
    public void setWidth(int width) {
        this.width = width;
    }

    /** The ad's height in pixels (0: the screen's). */
    public void setHeight(int height) {
        this.height = height;
    }

    /** Opens the dialog over the activity, with a progress bar in the ad's place until show(). */
    public void setupDlg() {
        if (dialog != null || hidden) {
            return;
        }
        RelativeLayout root = new RelativeLayout(context);
        root.setBackgroundColor(0xCC000000);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                width > 0 ? width : RelativeLayout.LayoutParams.MATCH_PARENT,
                height > 0 ? height : RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        a.setVisibility(View.INVISIBLE);
        root.addView(a, lp);
        progress = new ProgressBar(context);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(progress, lp);
        MRAIDView.addCloseAndFingerPrint(root, a.fingerPrint, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                hide();
            }
        });
        dialog.show();
    }

    public void show() {
        if (shown || hidden) {
            return;
        }
        setupDlg();
        shown = true;
        progress.setVisibility(View.GONE);
        a.setVisibility(View.VISIBLE);
        listener.mraidInterstitialShow(this);
    }

    public void hide() {
        if (hidden) {
            return;
        }
        drop();
        listener.mraidInterstitialHide(this);
    }

    /** Gives up an ad that is not shown yet. */
    public void cancelLoad() {
        if (shown || hidden) {
            return;
        }
        drop();
        listener.loadCancelled();
    }

    /** Drops an ad that has waited too long, unless it shows. */
    public void expire() {
        if (!shown && !hidden) {
            drop();
        }
    }

    private void drop() {
        hidden = true;
        if (dialog != null) {
            dialog.dismiss();
        }
        a.destroy();
    }
}

/*
 * Rate-this-app dialog whose show() displays the RateThisAppView only when several conditions
 * hold: a store URL was given, the device is online, the view reports a store URL, and both the
 * display count and the time since the last display, read from the app's shared preferences, are
 * within limits. The view is initialised with the store URL on the first allowed show. show()
 * reads those preference values and does not update them.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Util;

/**
 * 1. check if rate dialog is displayed less than the maximum number of times (PN_DISPLAYED_COUNT)
 * 2. check if more than RATE_DIALOG_DISPLAY_INTERVAL passed since last display (now - PN_DISPLAYED_TIMESTAMP)
 *
 * if all rules are satisfied, rate dialog can be shown
 */
public class RateThisAppDialog extends O7Dialog {

    public static final int RATE_DIALOG_MAX_DISPLAYED_COUNT = 3;
    public static final int RATE_DIALOG_MAX_DISPLAYED_COUNT_DEBUG = 9999;

    /**
     * 1000 * 60 * 60 * 16 is 57,600,000 ms, computed in int arithmetic, which fits well under
     * Integer.MAX_VALUE.
     */
    public static final long RATE_DIALOG_DISPLAY_INTERVAL = 1000 * 60 * 60 * 16; //16 hours
    public static final long RATE_DIALOG_DISPLAY_INTERVAL_DEBUG = 0;

    public static final String PN_DISPLAYED_COUNT = "rateDialogDisplayedCount";
    public static final String PN_DISPLAYED_TIMESTAMP = "rateDialogLastDisplayedTimestamp";
    public static final String PN_RATED = "rateDialogRated";

    private String storeUrl;

    private final RateThisAppView rateView;

    public RateThisAppDialog(Context context, String store) {
        super((RateThisAppView) View.inflate(context, R.layout.rate_this_app, null));
        this.storeUrl = store;
        this.rateView = (RateThisAppView) view.getDialogView();
    }

    @Override
    public void show() {
        boolean shouldShow = true;

        if (storeUrl == null) {
            shouldShow = false;
        } else if (!Util.isOnline(getContext())) {
            shouldShow = false;
        } else if (rateView.getStoreUrl() == null) {
            shouldShow = false;
        } else {
            SharedPreferences pm = Util.getPreferences(this.getContext());

            int displayed = pm.getInt(PN_DISPLAYED_COUNT, 0);
            long lastDisplayed = pm.getLong(PN_DISPLAYED_TIMESTAMP, 0);
            // Despite its name, now holds the milliseconds elapsed since the last display. With no
            // stored timestamp, the default 0 makes it the full current epoch time, far above the
            // interval.
            long now = System.currentTimeMillis() - lastDisplayed;

            // With RateThisAppView.debugMode set, the limits become 9999 displays and a zero
            // interval.
            int maxCount = (RateThisAppView.debugMode ? RATE_DIALOG_MAX_DISPLAYED_COUNT_DEBUG : RATE_DIALOG_MAX_DISPLAYED_COUNT);
            long interval = (RateThisAppView.debugMode ? RATE_DIALOG_DISPLAY_INTERVAL_DEBUG : RATE_DIALOG_DISPLAY_INTERVAL);

            // Example with normal limits: a count of 3 blocks the dialog. A count of 2 with the
            // last display 10 hours ago gives 36,000,000 < 57,600,000 and also blocks it; after 16
            // hours or more, it is shown.
            if (displayed >= maxCount) {
                shouldShow = false;
            } else if (now < interval) {
                shouldShow = false;
            }
        }

        // When blocked, show() returns without any callback, so callers cannot tell from this
        // method whether the dialog appeared.
        if (shouldShow) {

            if (!rateView.isInitialised()) {
                rateView.init(this, storeUrl);
            }

            super.show();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}

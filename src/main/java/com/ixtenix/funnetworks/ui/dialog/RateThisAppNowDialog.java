package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Util;

/**
 * Asks to rate the app now: shown while the store page is known and the player has neither rated
 * nor refused for good, and not again within the rate dialog's interval after "not now" (no wait
 * in debug mode).
 */
public class RateThisAppNowDialog extends O7Dialog {

    /** Told why the prompt closed: "rate-it", "not-now" or "dont-like". */
    public interface OnDismissReasonListener {
        void onDismissReason(String reason);
    }

    private final RateThisAppNowView rateView;

    public RateThisAppNowDialog(Context context) {
        super((RateThisAppNowView) View.inflate(context, R.layout.rate_this_app_now, null));
        rateView = (RateThisAppNowView) view.getDialogView();
    }

    public void setOnDismissReasonListener(OnDismissReasonListener listener) {
        rateView.setOnDismissReasonListener(listener);
    }

    @Override
    public void show() {
        SharedPreferences prefs = Util.getPreferences(getContext());
        long sinceLast = System.currentTimeMillis() - prefs.getLong(RateThisAppDialog.PN_DISPLAYED_TIMESTAMP, 0);
        if (rateView.getStoreUrl() != null && prefs.getBoolean("rateDialogCanShowAgain", true)
                && (RateThisAppNowView.debugMode || sinceLast >= RateThisAppDialog.RATE_DIALOG_DISPLAY_INTERVAL)) {
            if (!rateView.isInitialised()) {
                rateView.init(this, null);
            }
            super.show();
        }
    }
}

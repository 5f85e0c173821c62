package com.ixtenix.funnetworks.ui;

import android.app.Dialog;

import com.ixtenix.funnetworks.Analytics;

/**
 * A view shown over the game (grid, news, interstitial): show, hide, cancel and back, with the
 * shown state kept here and the work left to the subclass.
 */
public abstract class AbstractSoftViewHelper implements SoftViewHelper {

    private Dialog dialog;
    private boolean shown;

    @Override
    public void show() {
        if (!shown && canShow()) {
            shown = true;
            showInternal();
        }
    }

    @Override
    public void hide() {
        if (shown) {
            shown = false;
            hideInternal();
        }
    }

    @Override
    public void cancel() {
        cancelInternal();
    }

    @Override
    public boolean canShow() {
        return canShowInternal();
    }

    /** True when the back press was used: only a shown view takes it. */
    @Override
    public boolean onBackPressed() {
        return shown && onBackPressedInternal();
    }

    @Override
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public boolean isShown() {
        return shown;
    }

    protected void logEvent(String eventId, Object... params) {
        Analytics.logEvent(eventId, params);
    }

    protected abstract void showInternal();

    protected abstract void hideInternal();

    protected abstract boolean canShowInternal();

    protected abstract void cancelInternal();

    protected abstract boolean onBackPressedInternal();
}

package com.ixtenix.funnetworks.ui.dialog;

import android.view.View;

/**
 * The view a dialog shows, which can end the dialog itself.
 */
public interface DialogContent {
    View getDialogView();

    void cancel();

    void dismiss();
}

package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.view.View;

import com.ixtenix.funnetworks.R;

/**
 * Alert dialog over the o7_alert_dialog layout. Subclasses set the view's button listeners in
 * init() before calling super.init(); show() initialises the view when it isn't yet.
 */
public class O7AlertDialog extends O7Dialog {

    protected O7AlertDialogView dialogView;

    public O7AlertDialog(Context context) {
        super((O7AlertDialogView) View.inflate(context, R.layout.o7_alert_dialog, null));
        dialogView = (O7AlertDialogView) view.getDialogView();
    }

    public void init() {
        dialogView.init(this);
    }

    @Override
    public void show() {
        if (!dialogView.initialised) {
            init();
        }
        super.show();
    }
}

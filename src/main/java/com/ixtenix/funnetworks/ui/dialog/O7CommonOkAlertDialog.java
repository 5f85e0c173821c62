/*
 * Shows an alert with a single OK action on the neutral button plus a close button, and reports
 * the outcome to an OkDialogCallback. OK calls onOk and then dismisses, while the close button
 * cancels, so it and any other cancel reach onCancel through the cancel listener. onTouchEvent can
 * turn unhandled touches into a cancel as well.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.ixtenix.talkingfriends.gui.dialog.OkDialogCallback;

public class O7CommonOkAlertDialog extends O7AlertDialog {

    private OkDialogCallback okCallback;
    private boolean cancelOnTouch = false;


    /**
     * Create dialog with "OK" button. Set callback
     */
    public O7CommonOkAlertDialog(Context context, OkDialogCallback callback, boolean canceledOnTouchOutside) {
        super(context);
        okCallback = callback;
        cancelOnTouch = canceledOnTouchOutside;
    }


    @Override
    public void init() {
        // Listeners are registered before super.init() because O7AlertDialogView.init wires and
        // shows only the buttons whose listener is already set.
        dialogView.setOnNeutralButtonListener(new O7AlertDialogView.OnNeutralButtonListener() {

            @Override
            public void onNeutralButton(Dialog dialog) {
                // The callback may be null; the OK button still dismisses the dialog.
                if (okCallback != null) {
                    okCallback.onOk();
                }
                dialog.dismiss();
            }
        });

        dialogView.setOnCloseButtonListener(new O7AlertDialogView.OnCloseButtonListener() {

            @Override
            public void onCloseButton(Dialog dialog) {
                dialog.cancel();
            }
        });

        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (okCallback != null) {
                    okCallback.onCancel();
                }

            }
        });

        super.init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Dialog.onTouchEvent receives touches that no view in the window handled; when
        // cancelOnTouch is set, any such touch cancels the dialog and is consumed.
        if(!cancelOnTouch) {
            return super.onTouchEvent(event);
        }
        else{
            cancel();
            return true;
        }
    }

}

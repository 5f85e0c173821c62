/*
 * Alert with positive and negative buttons that forwards the choice to a YesNoDialogCallback. Yes
 * and No each call their callback and then dismiss, which does not fire the cancel listener, so
 * onCancel is reported only when the dialog is cancelled rather than dismissed.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;

public class O7CommonYesNoAlertDialog extends O7AlertDialog {

    private YesNoDialogCallback yesNoCallback;


    public O7CommonYesNoAlertDialog(Context context, YesNoDialogCallback callback) {
        super(context);
        yesNoCallback = callback;
    }


    @Override
    public void init() {
        // Set before super.init() so the view's init sees these listeners; a null callback still
        // lets either button dismiss the dialog.
        dialogView.setOnPositiveButtonListener(new O7AlertDialogView.OnPositiveButtonListener() {

            @Override
            public void onPositiveButton(Dialog dialog) {
                if (yesNoCallback != null) {
                    yesNoCallback.onYes();
                }
                dialog.dismiss();
            }
        });

        dialogView.setOnNegativeButtonListener(new O7AlertDialogView.OnNegativeButtonListener() {

            @Override
            public void onNegativeButton(Dialog dialog) {
                if (yesNoCallback != null) {
                    yesNoCallback.onNo();
                }
                dialog.dismiss();
            }
        });

        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (yesNoCallback != null) {
                    yesNoCallback.onCancel();
                }

            }
        });

        super.init();
    }

}

package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.ixtenix.funnetworks.R;

/**
 *  Parental gate dialog
 */
public class O7ParentalGateDialog extends O7Dialog {

    /**
     * This is static, so it affects every parental gate dialog created afterwards.
     */
    private static int numberOfShownNumbers = 3; // it can be set by setNumberOfShownNumbers() method to change the number of numbers
    private O7ParentalGateDialogView parentalGateView;

    public O7ParentalGateDialog(Context context) {
        super((O7ParentalGateDialogView) View.inflate(context, R.layout.o7_dialog_parental_gate, null));

        setCanceledOnTouchOutside(true);
        setSoftPause(true);

        parentalGateView = (O7ParentalGateDialogView) view.getDialogView();

    }


    /**
     *  Initialization of dialog is done when dialog is shown, if the view is not initialised yet
     */
    @Override
    public void show() {
        // The view is initialised lazily on the first show. It is initialised again after a
        // dismiss, because dismissing resets the initialised flag.
        if (!parentalGateView.initialised) {
            init();
        }
        super.show();
    }


    /**
     * Initialize dialog view. Sets a default close button listener if none is set.
     */
    public void init() {
        // A caller's close listener is kept. Otherwise the close button just dismisses.
        if (parentalGateView.getOnCloseButtonListener() == null) {
            parentalGateView.setOnCloseButtonListener(new O7ParentalGateDialogView.OnCloseButtonListener() {
                @Override
                public void onCloseButton(Dialog dialog) {
                    dialog.dismiss();
                }
            });
        }
        parentalGateView.init(this, numberOfShownNumbers);
    }


    /**
     *
     * @param number - how many numbers should be shown on parental dialog. Default is 3.
     */
    public static void setNumberOfShownNumbers(int number){
        numberOfShownNumbers = number;
    }
}

/*
 * Contract for a view that can be shown, hidden or cancelled on request, can be hosted in a
 * dialog, and may handle the back key.
 */
package com.ixtenix.funnetworks.ui;

import android.app.Dialog;

public interface SoftViewHelper {

    void show();

    void hide();
    
    void setDialog(Dialog dialog);

    void cancel();

    boolean canShow();

    boolean onBackPressed();
}

/*
 * Base dialog whose window content is a DialogContent view, shown full-screen with the
 * O7DialogTheme style and not cancelled by outside touches. cancel and dismiss first notify that
 * view. dismiss then calls the extra listeners added with addOnDismissListener before dismissing
 * the window and dropping its references.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.DialogInterface;
import android.view.WindowManager;

import com.ixtenix.funnetworks.R;

import java.util.LinkedList;

public class O7Dialog extends ImmersiveDialog {

    private boolean softPause = false;
    private boolean intrusive = false;
    private LinkedList<DialogInterface.OnDismissListener> dismissListeners = new LinkedList<>();

    public O7Dialog(DialogContent v) {
        super(v.getDialogView().getContext(),R.style.O7DialogTheme);

        view = v;
        setContentView(v.getDialogView());

        setCanceledOnTouchOutside(false);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Set to null by dismiss; subclasses read it right after this constructor to reach their
     * concrete view.
     */
    DialogContent  view;

    @Override
    public void cancel() {
        if (view != null) {
            // Dialog.cancel ends in dismiss(), so after this the override below also runs and
            // clears the view.
            view.cancel();
        }
        super.cancel();
    }

    @Override
    public void dismiss() {
        // Without a view, as on a second dismiss, only the window is dismissed, and the extra
        // listeners are not called again.
        if (this.view == null) {
            super.dismiss();
        } else {
            this.view.dismiss();

            for (DialogInterface.OnDismissListener listener : this.dismissListeners) {
                listener.onDismiss(this);
            }
            this.dismissListeners.clear();

            super.dismiss();

            //clear reference
            this.dismissListeners = null;
            this.view = null;
        }
    }

    /**
     * Must be called before the dialog has been dismissed with a view, since that dismiss sets the
     * list to null.
     */
    public void addOnDismissListener(DialogInterface.OnDismissListener onDismissListener){
        dismissListeners.add(onDismissListener);
    }



    public void setSoftPause(boolean softPause) {
        this.softPause = softPause;
    }

    public void setIntrusive(boolean b){
        intrusive=b;
    }

}

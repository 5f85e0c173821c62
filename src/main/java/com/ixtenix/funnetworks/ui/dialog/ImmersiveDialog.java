package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Util;

/**
 * A dialog that keeps the activity's immersive (full screen) mode while it shows, when the app's
 * {@code immersiveMode} setting is on.
 */
public class ImmersiveDialog extends Dialog {

    public ImmersiveDialog(Context context) {
        super(context);
    }

    public ImmersiveDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void show() {
        Window window = getWindow();
        if (window != null && getContext().getResources().getBoolean(R.bool.immersiveMode)) {
            Util.enableImmersiveMode(window);
        }
        super.show();
    }
}

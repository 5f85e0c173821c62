package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ixtenix.funnetworks.R;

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
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        super.show();
    }
}

/*
 * Modal dialog explaining a permission, with a cancel button that only dismisses and a settings
 * button that opens the app's settings and then dismisses. Unity is paused on show and resumed on
 * dismiss unless the matching flag is cleared. Both actions cast the owner activity, set in the
 * constructor, back to UnityHelper.
 */
package com.ixtenix.unity.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityHelper;

public class O7PermissionExplanationDialog extends Dialog {

    private boolean pauseUnityOnShow = true;
    private boolean resumeUnityOnDismiss = true;

    public O7PermissionExplanationDialog(UnityHelper context) {
        super(context, android.R.style.Theme_Material_Light_Dialog);

        setOwnerActivity(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches are ignored, so the dialog closes only through its buttons or a back-key
        // cancel, both of which reach the dismiss listener.
        setCanceledOnTouchOutside(false);

        setup();
    }

    public void setup() {
        setContentView(R.layout.permission_explanation_dialog);

        // buttons
        View button = findViewById(R.id.o7_permission_cancel_button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                O7PermissionExplanationDialog.this.dismiss();
            }
        });

        button = findViewById(R.id.o7_permission_settings_button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((UnityHelper) getOwnerActivity()).openAppSettings();
                O7PermissionExplanationDialog.this.dismiss();
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs for every dismissal path, so both buttons resume Unity when the flag is
                // set.
                if (resumeUnityOnDismiss) {
                    ((UnityHelper) getOwnerActivity()).resumeUnity();
                }
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Cleared before show, this leaves Unity running behind the dialog.
                if (pauseUnityOnShow) {
                    ((UnityHelper) getOwnerActivity()).pauseUnity();
                }
            }
        });
    }

    public boolean isPauseUnityOnShow() {
        return pauseUnityOnShow;
    }

    public void setPauseUnityOnShow(boolean pauseUnityOnShow) {
        this.pauseUnityOnShow = pauseUnityOnShow;
    }

    public boolean isResumeUnityOnDismiss() {
        return resumeUnityOnDismiss;
    }

    public void setResumeUnityOnDismiss(boolean resumeUnityOnDismiss) {
        this.resumeUnityOnDismiss = resumeUnityOnDismiss;
    }
}

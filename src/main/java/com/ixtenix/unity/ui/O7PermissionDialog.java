/*
 * Modal permission dialog whose only button runs a caller-supplied callback and then dismisses. It
 * pauses Unity when shown and resumes it when dismissed, each switchable by a flag. The owner
 * activity is the UnityHelper given to the constructor, which is why the listeners can cast it
 * back.
 */
package com.ixtenix.unity.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityHelper;

public class O7PermissionDialog extends Dialog {

	private boolean pauseUnityOnShow = true;
	private boolean resumeUnityOnDismiss = true;

	private RequestPermissionsCallback requestPermissionsCallback;

	public O7PermissionDialog(UnityHelper context) {
		super(context, android.R.style.Theme_Material_Light_Dialog);

		setOwnerActivity(context);
		// Must come before setContentView in setup, as Android rejects window features once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);

		setup();
	}

	public void setup() {
		setContentView(R.layout.permission_dialog);

		// buttons
		View ok = findViewById(R.id.o7_permission_ok_button);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The callback must be set before the button can be clicked, since it is called
				// without a null check.
				requestPermissionsCallback.requestPermissions();
				O7PermissionDialog.this.dismiss();
			}
		});

		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal, including the one the OK button triggers.
				if (resumeUnityOnDismiss) {
					((UnityHelper) getOwnerActivity()).resumeUnity();
				}
			}
		});

		setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// The flags are read at show and dismiss time, so setters only affect later shows
				// and dismissals.
				if (pauseUnityOnShow) {
					((UnityHelper) getOwnerActivity()).pauseUnity();
				}
			}
		});
	}

	public void setRequestPermissionsCallback(RequestPermissionsCallback requestPermissionsCallback) {
		this.requestPermissionsCallback = requestPermissionsCallback;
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

	public interface RequestPermissionsCallback {

		void requestPermissions();
	}

}

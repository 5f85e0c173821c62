package com.ixtenix.funnetworks.ui.event;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch seen as a press that ends either in a release or in a cancel.
 */
public interface OnActionTouchListener {
	void onPress(View v, MotionEvent event);

	void onRelease(View v, MotionEvent event);

	void onCancel(View v, MotionEvent event);
}

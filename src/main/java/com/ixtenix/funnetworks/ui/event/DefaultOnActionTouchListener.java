/*
 * Turns raw touch events for a single pointer into onPress, onRelease and onCancel calls. The
 * released flag lets each press end in at most one release or cancel.
 */
package com.ixtenix.funnetworks.ui.event;

import android.view.MotionEvent;
import android.view.View;

public abstract class DefaultOnActionTouchListener implements View.OnTouchListener, OnActionTouchListener {
	private boolean released = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		int mask = 0x000000FF;
		// The low byte keeps the action code and drops the pointer index bits.
		action &= mask;
		float x = event.getX();
		float y = event.getY();
		int viewWidth = v.getWidth();
		int viewHeight = v.getHeight();
		// This value is returned when no branch overrides it, so a move outside the bounds stops
		// consuming the gesture.
		boolean isPressed = x >= 0 && y >= 0 && x < viewWidth && y < viewHeight;
		// only single touch is handled!!!
		if (event.getPointerId(0) == 0) {
			switch (action) {
			case MotionEvent.ACTION_CANCEL:
			// A second finger touching down cancels the press.
			case MotionEvent.ACTION_POINTER_DOWN:
				released = true;
				onCancel(v, event);
				isPressed = true;
				break;
			case MotionEvent.ACTION_DOWN:
				released = false;
				onPress(v, event);
				isPressed = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!released && !isPressed) {
					released = true;
					onCancel(v, event);
				}
				break;
			case MotionEvent.ACTION_UP:
				// ignore a repeated release of the same touch
				if (released) {
					isPressed = true;
					break;
				} else {
					released = true;
					onRelease(v, event);
					isPressed = true;
				}
				break;				
			}
		}

		return isPressed;
	}
}

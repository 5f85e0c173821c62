/*
 * Base type joining View.OnTouchListener and OnActionTouchListener; it declares no members.
 */
package com.ixtenix.funnetworks.ui.event;

import android.view.View;

public abstract class MultiTouchOnActionTouchListener implements View.OnTouchListener, OnActionTouchListener {
	
}

package com.ixtenix.funnetworks.ui.event;

/**
 * A view told when the screen state it belongs to becomes the active one, or stops being it.
 */
public interface ActivateListener {
	void onActivate();

	void onDeactivate();
}

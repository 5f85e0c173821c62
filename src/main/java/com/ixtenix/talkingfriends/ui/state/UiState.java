package com.ixtenix.talkingfriends.ui.state;

/**
 * One state of a screen; its manager delivers the screen's actions to the active state.
 */
public abstract class UiState {
	protected boolean active;

	public abstract void onAction(NewsState action, Object data, UiState source);

	protected void throwOnUnknownAction(NewsState action, UiState source) {
		throw new IllegalStateException("Unknown action " + action + " from " + source + " in " + this);
	}
}

package com.ixtenix.talkingfriends.ui.state;

/**
 * Holds a screen's current state and hands it the actions that the screen's views fire.
 */
public class UiStateManager {
	private UiState currentState;

	/** Makes newState the current state, then delivers the action to it. */
	public synchronized void fireAction(UiState newState, NewsState action) {
		UiState previous = currentState;
		if (previous != null) {
			previous.active = false;
		}
		currentState = newState;
		newState.active = true;
		newState.onAction(action, null, previous);
	}

	public void fireAction(NewsState action) {
		fireAction(action, null);
	}

	/** Delivers the action to the current state; without one it is dropped. */
	public synchronized void fireAction(NewsState action, Object data) {
		if (currentState != null) {
			currentState.onAction(action, data, currentState);
		}
	}
}

package com.ixtenix.talkingfriends.ui.state;

/**
 * An action that a screen fires at its current UI state (each screen's actions are an enum).
 */
public interface NewsState {
}

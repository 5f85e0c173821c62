package com.welrenex.android.configuration;

/**
 * Told of each change of a {@link PropertyStates} value.
 */
public interface PropertyStatesListener {

	void updated(String property, String newState, String previousState);
}

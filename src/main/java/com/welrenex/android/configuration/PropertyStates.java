/*
 * Keeps string property states and tells registered listeners of each change, passing both the new
 * and the previous value. Every method synchronizes on the instance, so listener callbacks run
 * while the lock is held.
 */
package com.welrenex.android.configuration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PropertyStates {
	private final Map<String, String> states;
	private Set<PropertyStatesListener> listeners = new HashSet<PropertyStatesListener>();

	/**
	 * Copies the initial map, and a null map throws NullPointerException.
	 */
	public PropertyStates(Map<String, String> initiralValues) {
		states = new HashMap<String, String>(initiralValues);
	}

	public synchronized void update(String property, String updatedState) {
		// previousState is null both when the property was never set and when it was stored as
		// null.
		String previousState = states.get(property);
		states.put(property, updatedState);

		for (PropertyStatesListener listener : listeners)
			listener.updated(property, updatedState, previousState);
	}

	public synchronized void addListener(PropertyStatesListener lstnr) {
		listeners.add(lstnr);

		// Replays each current entry with a null previous value so a new listener starts in step.
		// This replay still runs when the same listener is added twice.
		for (Map.Entry<String, String> entry : states.entrySet()) {
			lstnr.updated(entry.getKey(), entry.getValue(), null);
		}
	}

	public synchronized String getProperty(String property) {
		return states.get(property);
	}
}

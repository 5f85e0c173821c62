package com.welrenex.highlander.engine;

import com.welrenex.highlander.beans.Schema;

/**
 * A request engine: solicits the ad a schema entry describes and reports it to the listener.
 */
public interface Engine<T extends Schema> {

	void loadAd(T schema, EngineListener listener) throws IllegalArgumentException;
}

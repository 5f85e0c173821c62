/*
 * Keeps the reply properties given at construction and hands back that same map, not a copy.
 */
package com.welrenex.highlander.engine.render;

import java.util.Map;

/**
 * A render engine over the reply's properties.
 */
public abstract class DefaultRenderEngine implements RenderEngine {

	private final Map<String, String> properties;

	protected DefaultRenderEngine(Map<String, String> properties) {
		this.properties = properties;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}

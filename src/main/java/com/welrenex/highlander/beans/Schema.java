package com.welrenex.highlander.beans;

/**
 * One ad type's entry in a schema: which request engine solicits the ad and which render engine shows it.
 */
public abstract class Schema {

	private final int requestEngine;
	private final int renderEngine;

	protected Schema(int requestEngine, int renderEngine) {
		this.requestEngine = requestEngine;
		this.renderEngine = renderEngine;
	}

	public int getRequestEngine() {
		return requestEngine;
	}

	public int getRenderEngine() {
		return renderEngine;
	}
}

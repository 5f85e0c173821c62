package com.welrenex.highlander.engine.render;

/**
 * What the container that shows an ad view tells the render engine.
 */
public interface AdContainerEvents {

	void onDismissed();
}

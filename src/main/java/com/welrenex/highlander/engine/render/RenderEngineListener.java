package com.welrenex.highlander.engine.render;

/**
 * Hears what happens to a shown ad; adImpression asks for a tracking URL to be fired.
 */
public interface RenderEngineListener {

	void adClicked();

	void adClosed();

	void adImpression(String url);
}

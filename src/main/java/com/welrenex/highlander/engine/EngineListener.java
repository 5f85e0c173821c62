package com.welrenex.highlander.engine;

import com.welrenex.highlander.engine.render.RenderEngineListener;
import com.welrenex.highlander.exception.HighlanderException;

/**
 * Hears a request engine's result, beside the render engine's events.
 */
public interface EngineListener extends RenderEngineListener {

	void adLoaded(DefaultLoadedAd loadedAd);

	void adFailedToLoad(HighlanderException e);
}

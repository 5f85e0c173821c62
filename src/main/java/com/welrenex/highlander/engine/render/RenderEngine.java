package com.welrenex.highlander.engine.render;

import com.welrenex.highlander.engine.CreateAdCallback;
import com.welrenex.highlander.exception.HighlanderException;

/**
 * Makes the view that shows an ad, and hears when it is on screen.
 */
public interface RenderEngine {

	void createAdView(CreateAdCallback callback) throws HighlanderException;

	void adViewShown();
}

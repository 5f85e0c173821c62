package com.welrenex.highlander.engine;

import com.welrenex.context.WelreNexView;
import com.welrenex.highlander.engine.render.AdContainerEvents;
import com.welrenex.highlander.exception.HighlanderException;

/**
 * Hears a render engine's view being made and what then happens to it.
 */
public interface CreateAdCallback {

	void onCreated(WelreNexView view, AdContainerEvents containerEvents);

	void onError(HighlanderException e);

	void onVideoTrackerFired();

	void onDismissed();

	void onVideoStarted();

	void onVideoComplete(boolean skipped);

	void expandIfPossible();
}

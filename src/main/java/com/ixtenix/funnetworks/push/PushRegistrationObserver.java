package com.ixtenix.funnetworks.push;

/**
 * Told how a push registration with the backend ended.
 */
public interface PushRegistrationObserver {
	void onRegistered(String id);

	void onUnregistered();

	void onError(String id);
}

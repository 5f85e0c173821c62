/*
 * Stand-in for the welrenex banner network SDK's listener (the banner view's events).
 */
package com.welrenex.android;

public interface AdEventsListener {

    void adLoaded();

    void adFailedToLoad();

    void adImpression();

    void videoStarted();

    void videoCompleted(boolean completed);
}
